/* Flutter embedding stand-in (Flutter is not served): the second platform views controller. */
package io.flutter.plugin.platform;

public class PlatformViewsController2 extends PlatformViewsController {
}
