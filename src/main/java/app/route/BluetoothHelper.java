/*
 * Exposes static Bluetooth operations: scanning, listing and connecting devices, sending and
 * reading bytes, and disconnecting. Each call looks up the Bluetooth provider from the service
 * router and forwards to it. When the router returns no provider, the call does nothing or returns
 * a neutral value: an empty array, an empty string or false. No state is held between calls, so
 * any ordering, such as scanning before connecting by number, is left to the provider and the
 * caller.
 */
package app.route;

import com.common.route.bluetooth.BlueToothProvider;

import router.ServiceRouter;

/**
 * 蓝牙连接工具类
 */
public class BluetoothHelper {

    /**
     * 开启蓝牙连接
     */
    public static void createConnection() {
        // The provider is looked up again on every call rather than cached, so a provider
        // registered after startup is still picked up by the next call.
        BlueToothProvider bluetoothProvider = ServiceRouter.getInstance().getService(BlueToothProvider.class);
        if (bluetoothProvider != null) {
            bluetoothProvider.createBluetoothConnect();
        }
    }

    /**
     * 读取消息
     * @return 消息
     */
    public static byte[] readMessage(int size) {
        BlueToothProvider bluetoothProvider = ServiceRouter.getInstance().getService(BlueToothProvider.class);
        if (bluetoothProvider != null) {
            return bluetoothProvider.getMessage(size);
        }
        // Without a provider, reading yields a zero-length array rather than null, so callers can
        // check the length without a null check.
        return new byte[0];
    }

    /**
     * 获取连接的设备列表
     * @return 连接的设备列表
     */
    public static String getConnectedDevices() {
        BlueToothProvider bluetoothProvider = ServiceRouter.getInstance().getService(BlueToothProvider.class);
        if (bluetoothProvider != null) {
            return bluetoothProvider.getConnectionDevices();
        }
        // An empty string stands for "no device list" when the Bluetooth service is absent.
        return "";
    }

    /**
     * 连接指定序号的蓝牙设备
     */
    public static boolean connectDevice(int number) {
        BlueToothProvider bluetoothProvider = ServiceRouter.getInstance().getService(BlueToothProvider.class);
        if (bluetoothProvider != null) {
            // The number is passed through unchanged; the helper does no range check against the
            // list from getConnectedDevices.
            return bluetoothProvider.connectBluetooth(number);
        }
        // False here means no provider was found, which callers cannot tell apart from a failed
        // connection.
        return false;
    }

    /**
     * 断开连接
     */
    public static void disconnect() {
        BlueToothProvider bluetoothProvider = ServiceRouter.getInstance().getService(BlueToothProvider.class);
        if (bluetoothProvider != null) {
            bluetoothProvider.disconnect();
        }
    }

    /**
     * 取消扫描
     */
    public static void cancelScan() {
        BlueToothProvider bluetoothProvider = ServiceRouter.getInstance().getService(BlueToothProvider.class);
        if (bluetoothProvider != null) {
            bluetoothProvider.scanDevicesCancle();
        }
    }

    /**
     * 开始扫描
     */
    public static void startScan() {
        BlueToothProvider bluetoothProvider = ServiceRouter.getInstance().getService(BlueToothProvider.class);
        if (bluetoothProvider != null) {
            bluetoothProvider.scanDevices();
        }
    }

    /**
     * 发送消息
     * @param msg 消息
     * @return true:发送成功 false发送失败
     */
    public static boolean sendMessage(byte[] msg) {
        BlueToothProvider bluetoothProvider = ServiceRouter.getInstance().getService(BlueToothProvider.class);
        if (bluetoothProvider != null) {
            return bluetoothProvider.sendMessage(msg);
        }
        // Without a provider the message is dropped and reported as not sent.
        return false;
    }

    /**
     * 获取蓝牙名称
     * @return 蓝牙名称
     */
    public static String getBluetoothName() {
        BlueToothProvider bluetoothProvider = ServiceRouter.getInstance().getService(BlueToothProvider.class);
        if (bluetoothProvider != null) {
            return bluetoothProvider.getBluetoothName();
        }
        // Returns an empty name when no Bluetooth service is registered, never null from this
        // branch.
        return "";
    }

}
