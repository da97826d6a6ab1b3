/*
 * Debug screen that lists device and database commands as a grid of buttons next to a log list.
 * onCreate inflates the layout, creates both adapters, fills commandItems and pauses the device
 * through the BLE manager; onDestroy unpauses it. Each grid cell calls the listener stored with
 * its command. Most commands call one request method on the BluetoothClient fetched in
 * addCommands. The others open a TCP socket that reads length-prefixed messages, reset upload
 * flags in the sensor database, or delete user action rows. Both adapters read the activity's
 * lists directly, so those lists must only change on the UI thread, followed by a notify call.
 */
package com.zendaza.utang.debugging;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalmenex.monitor.app.core.calc.BluetoothClient;
import com.vellanor.ble.sdk.core.entity.BgReference;
import com.zendaza.utang.activity.BaseActivity;
import com.zendaza.utang.chart.BluetoothScanner;
import com.zendaza.xuetang.R;
import com.d.a.a.a.sensordb.DatabaseHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Debug screen with a grid of command buttons and a log list backed by `logs`. Each command is a
 * map with its label under "title" and its click listener under "event".
 */
public class DebugActivity extends BaseActivity {
    private GridView commandGrid;
    private ListView logList;
    private GridAdapter commandAdapter;
    private LogAdapter logAdapter;
    /**
     * Backs LogAdapter. After any change, logAdapter.notifyDataSetChanged must be called for the
     * list to show it.
     */
    private ArrayList<String> logs = new ArrayList<>();
    /**
     * Each entry pairs a label under "title" with a click listener under "event". GridAdapter
     * shows the entries in the order they were added.
     */
    private ArrayList<HashMap<String, Object>> commandItems = new ArrayList<>();


    /**
     * Fills commandItems with every command. All of them share the client returned once here by
     * getBleDevice(). This must run after initViews(), because it ends by notifying
     * commandAdapter, which is null until then.
     */
    private void addCommands() {
        final BluetoothClient bluetoothClient = getAppContext().getBleManager().getBleDevice();
        //scan devices
        HashMap<String, Object> _scanningDeviceItem = new HashMap<>();
        // The keys "title" and "event" must match the ones GridAdapter.getView reads. With any other
        // key, get returns null for both the label and the listener.
        _scanningDeviceItem.put("title", "扫描设备");
        _scanningDeviceItem.put("event", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new BluetoothScanner(getActivity(), new BluetoothScanner.DeviceFoundListener() {
                    @Override
                    public void onDeviceFound(BluetoothDevice device, int rssi) {

                    }
                }).startScan();
            }
        });
        commandItems.add(_scanningDeviceItem);

        //binding
        HashMap<String, Object> _bindingItem = new HashMap<>();
        _bindingItem.put("title", "绑定设备");
        _bindingItem.put("event", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bluetoothClient.requestBinding();
            }
        });
        commandItems.add(_bindingItem);

        //sync time
        HashMap<String, Object> _timeSyncItem = new HashMap<>();
        _timeSyncItem.put("title", "同步时间");
        _timeSyncItem.put("event", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bluetoothClient.syncTime();
            }
        });
        commandItems.add(_timeSyncItem);

        //get version
        HashMap<String, Object> _VersionleItem = new HashMap<>();
        _VersionleItem.put("title", "获取固件版本");
        _VersionleItem.put("event", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bluetoothClient.requestVersion();
            }
        });
        commandItems.add(_VersionleItem);

        //get work status
        HashMap<String, Object> _offsetItem = new HashMap<>();
        _offsetItem.put("title", "获取工作状态");
        _offsetItem.put("event", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bluetoothClient.requestWorkingState();
            }
        });
        commandItems.add(_offsetItem);

        //get logs
        HashMap<String, Object> _LogsItem = new HashMap<>();
        _LogsItem.put("title", "获取工作日志");
        _LogsItem.put("event", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bluetoothClient.requestLogs();
            }
        });
        commandItems.add(_LogsItem);

        //get reference
        HashMap<String, Object> _referenceItem = new HashMap<>();
        _referenceItem.put("title", "获取参比");
        _referenceItem.put("event", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bluetoothClient.requestReferences();
            }
        });
        commandItems.add(_referenceItem);

        //get battery
        HashMap<String, Object> _battery = new HashMap<>();
        _battery.put("title", "获取设备电池电压");
        _battery.put("event", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bluetoothClient.requestVoltage();
            }
        });
        commandItems.add(_battery);

        //get runtime
        HashMap<String, Object> _runtimeItem = new HashMap<>();
        _runtimeItem.put("title", "获取运行时间");
        _runtimeItem.put("event", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bluetoothClient.requestRunningTime();
            }
        });
        commandItems.add(_runtimeItem);


        //send reference
        HashMap<String, Object> _sendReferenceItem = new HashMap<>();
        _sendReferenceItem.put("title", "发送参比");
        _sendReferenceItem.put("event", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends a single reference with the fixed value 100, stamped with the current
                // time.
                BgReference reference = new BgReference();
                reference.setReference(100);
                reference.setTimestamp(System.currentTimeMillis());
                ArrayList<BgReference> references = new ArrayList<>();
                references.add(reference);
                bluetoothClient.sendReferences(references);
            }
        });
        commandItems.add(_sendReferenceItem);

        //tcp client test
        HashMap<String, Object> _tcpItem = new HashMap<>();
        _tcpItem.put("title", "TCP客户端测试");
        _tcpItem.put("event", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The socket work runs on its own thread, because Android throws
                // NetworkOnMainThreadException for network I/O on the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The host and port come from the system properties named here. The
                            // given defaults are used when those properties are unset.
                            Socket socket = new Socket(System.getProperty("debug.peer.host", "192.168.191.1"), Integer.getInteger("debug.peer.port", 12345));
                            InputStream inputStream = socket.getInputStream();
                            while (!socket.isClosed()) {
                                // Each message is framed by a single length byte, 0 to 255,
                                // followed by that many bytes. A read of -1 means the stream has
                                // ended.
                                int b = inputStream.read();
                                // -1: the peer closed the stream
                                if (b == -1) {
                                    socket.close();
                                    break;
                                }
                                // A length byte of 0 gives an empty array, which the blank check
                                // below skips. A length of 3 followed by the bytes of "end" waits
                                // 200 ms and then closes the socket.
                                byte[] bs = new byte[b];
                                b = inputStream.read(bs, 0, b);
                                // Decodes with the platform default charset.
                                String message = new String(bs);
                                if (message.equals("end")) {
                                    Thread.sleep(200);
                                    socket.close();
                                    break;
                                } else {
                                    // Messages that are blank after trimming are skipped. The rest
                                    // go to standard output, not to the logs list.
                                    if(message.trim().equals("")){
                                        continue;
                                    }
                                    System.out.println(message);
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });
        commandItems.add(_tcpItem);

        //reset upload
        HashMap<String, Object> _resetUpload = new HashMap<>();
        _resetUpload.put("title", "重置上传");
        _resetUpload.put("event", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatabaseHelper db = new DatabaseHelper(getAppContext());
                // Sets isupdate back to 0 on every row that has it at 1, in one statement.
                db.getWritableDatabase().execSQL("UPDATE bg_record_assistant SET isupdate = 0 WHERE (isupdate = 1)");
            }
        });
        commandItems.add(_resetUpload);

        HashMap<String, Object> _resetUseraction = new HashMap<>();
        _resetUseraction.put("title", "删除用户行为记录");
        _resetUseraction.put("event", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    DatabaseHelper db = new DatabaseHelper(DebugActivity.this);
                    // Deletes every user_record row whose type is not 11. Any failure is only
                    // printed.
                    db.getWritableDatabase().execSQL("DELETE FROM 'user_record' WHERE (type != 11)");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        commandItems.add(_resetUseraction);

        // commandAdapter must already exist here; initViews() creates it.
        commandAdapter.notifyDataSetChanged();
    }

    /**
     * Both adapters are created here, so addCommands, which notifies commandAdapter, must run
     * after this method.
     */
    private void initViews() {
        logList = (ListView) findViewById(R.id.lv_log);
        commandGrid = (GridView) findViewById(R.id.gv_command);
        logAdapter = new LogAdapter();
        commandAdapter = new GridAdapter();
        logList.setAdapter(logAdapter);
        commandGrid.setAdapter(commandAdapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);
        initViews();
        // This order is required because addCommands uses the adapter that initViews creates.
        addCommands();
        getAppContext().getBleManager().getBleDevice();
        // The device stays paused while this screen is open. onDestroy resumes it.
        getAppContext().getBleManager().setDevicePaused(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getAppContext().getBleManager().getBleDevice();
        // Resumes the device that onCreate paused.
        getAppContext().getBleManager().setDevicePaused(false);
    }

    /**
     * Used by both adapters. It holds the tv_item view of each row layout, so findViewById runs
     * only once per inflated view.
     */
    static class ViewHolder {
        TextView textView;
    }

    class LogAdapter extends BaseAdapter {
        public String getLogLine(int position) {
            return logs.get(position);
        }

        @Override
        public int getCount() {
            return logs.size();
        }

        @Override
        public Object getItem(int position) {
            return getLogLine(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // A recycled view already carries its holder in its tag, so only a new view is
            // inflated and tagged.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.listitem_debug, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.textView = (TextView) convertView.findViewById(R.id.tv_item);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            String line = getLogLine(position);
            viewHolder.textView.setText(line);

            return convertView;
        }
    }

    class GridAdapter extends BaseAdapter {

        public HashMap<String, Object> getCommandItem(int position) {
            return commandItems.get(position);
        }

        @Override
        public int getCount() {
            return commandItems.size();
        }

        @Override
        public Object getItem(int position) {
            return getCommandItem(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.griditem_debug, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.textView = (TextView) convertView.findViewById(R.id.tv_item);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            HashMap<String, Object> item = getCommandItem(position);
            // The value stored under "title" must be a String, or this cast throws.
            viewHolder.textView.setText((String) item.get("title"));

            // The listener is set again on every bind, because a recycled cell may earlier have
            // shown a different command.
            convertView.setOnClickListener((View.OnClickListener) item.get("event"));

            return convertView;
        }
    }
}
