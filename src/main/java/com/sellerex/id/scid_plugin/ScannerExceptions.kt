/*
 * Four exception types with fixed messages; callers tell start/stop misuse from camera setup or
 * availability failures by class.
 */
package com.sellerex.id.scid_plugin

/** The scanner's errors, as MobileScannerHandler reports them. */
class AlreadyStarted : Exception("Called start() while already started")

class AlreadyStopped : Exception("Called stop() while already stopped")

class CameraError : Exception("Error occurred when setting up camera")

class NoCamera : Exception("No camera found or failed to open camera")
