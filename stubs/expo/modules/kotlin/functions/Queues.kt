// Stand-in for expo-modules-core's Queues: where a function runs.
package expo.modules.kotlin.functions

enum class Queues { MAIN }
