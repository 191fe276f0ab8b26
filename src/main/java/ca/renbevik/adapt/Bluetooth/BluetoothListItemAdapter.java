/*
 * Feeds a list view of Bluetooth devices from a list the caller passes in. The adapter holds a
 * reference to that list and reads from it directly. Each row shows the device name, a signal icon
 * picked from RSSI bands, and a button whose label follows the device's connectState. Clicking the
 * button moves connectState forward and calls Tools to connect, close the GATT link or disconnect.
 * Rows are dimmed when a BLE device is out of range and not connected.
 */
package ca.renbevik.adapt.Bluetooth;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import ca.renbevik.adapt.R;
import ca.renbevik.adapt.Tools;

import java.util.ArrayList;
import java.util.Comparator;

public class BluetoothListItemAdapter extends BaseAdapter implements ListAdapter {

    /**
     * The constructor replaces this empty list with the caller's own list, so the caller's later
     * changes appear on the next getCount or getView.
     */
    private ArrayList<BluetoothDeviceView> list = new ArrayList<>();
    private Context context;

    public BluetoothListItemAdapter(ArrayList<BluetoothDeviceView> list, Context context) {
        this.list = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int pos) {
        return list.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // The row id comes from the device's id field, not from its position.
        return list.get(pos).id;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A new row is inflated only when there is no recycled view. A recycled row keeps its old
        // alpha and text, so every branch below sets them again.
        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.list_item_bluetooth, null);
        }

        TextView name = view.findViewById(R.id.tvDeviceName);
        ImageView image = view.findViewById(R.id.ivSignal);

        BluetoothDeviceView item = list.get(position);

        // Out-of-range BLE devices that aren't connected are dimmed as the layout is, also in a
        // recycled row. The signal icon is made opaque only when the device is in range.
        if (!item.isInProximity()) {
            image.setAlpha((float) 0.5);
            if (!item.isBLE || item.Connected) {
                name.setAlpha((float) 1.0);
            } else {
                name.setAlpha((float) 0.5);
            }
        } else {
            name.setAlpha((float) 1.0);
            image.setAlpha((float) 1.0);
        }
        final Button btnConnect = view.findViewById(R.id.btnConnect);
        final ProgressBar progressBar = view.findViewById(R.id.progressBar);

        int signalStrength = list.get(position).rssi;

        // CONNECTING and CONNECTED both label the button Disconnect, so a connect still in
        // progress can be cancelled from the row.
        switch (item.connectState) {
            case CONNECTING:
            case CONNECTED:
                name.setText(list.get(position).deviceName);
                btnConnect.setText("Disconnect");
                break;
            case DISCONNECTED:
                name.setText(list.get(position).deviceName);
                btnConnect.setText("Connect");
                break;
            default:
                break;
        }

        // Bands are checked from the strongest signal down, so the first match wins. For example,
        // -55 fails > -50 but passes > -60, so it gets the 3-bar icon. Values above -10, including
        // 0, get the no-data icon. The button is enabled in every band.
        if (signalStrength > -10) {
            image.setImageResource(R.drawable.signal_cellular_nodata);
            btnConnect.setEnabled(true);
        } else if (signalStrength > -50) {
            image.setImageResource(R.drawable.signal_cellular_4_bar);
            btnConnect.setEnabled(true);
        } else if (signalStrength > -60) {
            image.setImageResource(R.drawable.signal_cellular_3_bar);
            btnConnect.setEnabled(true);
        } else if (signalStrength > -70) {
            image.setImageResource(R.drawable.signal_cellular_2_bar);
            btnConnect.setEnabled(true);
        } else if (signalStrength > -80) {
            image.setImageResource(R.drawable.signal_cellular_1_bar);
            btnConnect.setEnabled(true);
        } else {
            image.setImageResource(R.drawable.signal_cellular_0_bar);
            btnConnect.setEnabled(true);
        }

        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                try {
                    // The device is read from the list when the click happens, using the position
                    // captured when the row was built.
                    BluetoothDeviceView deviceItem = list.get(position);

                    switch (deviceItem.connectState) {
                        // With no break, CONNECTING runs into CONNECTED. It closes the GATT link
                        // and marks the device DISCONNECTED, then also calls disconnectDevice and
                        // returns. The label ends up as Disconnecting..., not Connect.
                        case CONNECTING:
                            progressBar.setVisibility(View.GONE);
                            Tools.closeGatt();
                            deviceItem.connectState = BluetoothDeviceView.ConnectState.DISCONNECTED;
                            btnConnect.setText("Connect");
                        case CONNECTED:
                            progressBar.setVisibility(View.GONE);
                            btnConnect.setText("Disconnecting...");
                            btnConnect.setEnabled(false);
                            Tools.disconnectDevice();
                            return;
                        // Only a DISCONNECTED device goes on to the connect code below.
                        case DISCONNECTED:
                            break;
                        default:
                            return;
                    }

                    // Start connecting to the selected device
                    btnConnect.setText("Cancel");
                    progressBar.setVisibility(View.VISIBLE);
                    deviceItem.connectState = BluetoothDeviceView.ConnectState.CONNECTING;
                    Tools.connectAsync(deviceItem);

                    // BluetoothDeviceView does not override equals, so indexOf finds this device
                    // only if the same object is in Tools.devicesList.
                    int itemIndex = Tools.devicesList.indexOf(deviceItem);
                    if (itemIndex > -1) {
                        Tools.devicesList.get(itemIndex).isPairing = true;
                    }

                } catch (Exception ex) {
                }
            }
        });

        return view;
    }

    private class RssiComparator implements Comparator<BluetoothDeviceView> {

        @Override
        public int compare(BluetoothDeviceView bleDevice, BluetoothDeviceView t1) {
            // Sorts by ascending RSSI, so weaker signals come first. For example, -70 against -50
            // gives -20, which puts the -70 device first.
            return bleDevice.rssi - t1.rssi;
        }
    }
}
