package com.obronex.stubs;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

import javax.usb.UsbDevice;
import javax.usb.UsbHub;
import javax.usb.UsbServices;
import javax.usb.event.UsbServicesListener;

/**
 * Stand-in javax.usb services, named by this module's javax.usb.properties in place of usb4java's
 * when that file comes first on the class path: a root hub with one device, the stand-in terminal
 * on USB (StubUsbDevice). Not a USB stack.
 */
public class StubUsbServices implements UsbServices {

  private final StubUsbDevice device = new StubUsbDevice(new Terminal());

  @Override
  public UsbHub getRootUsbHub() {
    return as(UsbHub.class, this);
  }

  /**
   * The root hub's devices.
   */
  public List<UsbDevice> getAttachedUsbDevices() {
    return List.of(as(UsbDevice.class, device));
  }

  /**
   * Listeners are ignored, so no attach or detach event ever fires, unlike usb4java, which
   * notifies them.
   */
  @Override
  public void addUsbServicesListener(UsbServicesListener listener) {
  }

  @Override
  public void removeUsbServicesListener(UsbServicesListener listener) {
  }

  @Override
  public String getApiVersion() {
    return "1.0.2";
  }

  @Override
  public String getImpVersion() {
    return "1.0";
  }

  @Override
  public String getImpDescription() {
    return "stand-in payment terminal on USB";
  }

  /**
   * Makes target answer a javax.usb interface through its public methods of the same name and
   * parameters; the interface's other methods throw UnsupportedOperationException.
   */
  static <T> T as(Class<T> type, Object target) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
        (proxy, method, args) -> {
          Method own;
          try {
            own = target.getClass().getMethod(method.getName(), method.getParameterTypes());
          } catch (NoSuchMethodException e) {
            throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName());
          }
          try {
            return own.invoke(target, args);
          } catch (InvocationTargetException e) {
            throw e.getCause();
          }
        }));
  }
}
