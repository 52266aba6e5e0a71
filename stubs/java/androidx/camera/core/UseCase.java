/* Stand-in for androidx.camera (not served): something a camera is bound to. */
package androidx.camera.core;

public abstract class UseCase {
}
