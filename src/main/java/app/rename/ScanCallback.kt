/*
 * Single-method callback that is told when a scan has finished.
 */
package app.rename

interface ScanCallback {
    fun onScanFinished()
}
