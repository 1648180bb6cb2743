// Stand-in for expo-modules-core's Promise: the answer to one JS call. It settles once.
package expo.modules.kotlin

class Promise {
  private var settled = false
  var code: String? = null
    private set
  var value: Any? = null
    private set

  fun resolve(value: Any?) = settle(null, value)

  fun reject(code: String, message: String?, cause: Throwable?) = settle(code, message)

  private fun settle(code: String?, value: Any?) {
    if (settled) return
    settled = true
    this.code = code
    this.value = value
  }

  override fun toString() = if (code != null) "rejected $code: $value" else "resolved $value"
}
