/*
 * Edits the app's stored settings in a dialog. The constructor fills the server URL, browser URL,
 * refresh checkbox, poll period spinner and printer radio buttons from Configuration, and wires
 * the Save, Reset and Cancel buttons. Save writes the text fields, the checkbox and the printer
 * choice back to Configuration, asks the hosting MainActivity to check its printer manager and
 * closes the dialog. The poll period is stored differently: the spinner listener writes each
 * selection at once, so it persists even if the dialog is cancelled. While the dialog is started,
 * a Handler-driven runnable keeps the printer status field current, and onStop ends that loop.
 */
package com.ralnora.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.beardedhen.common.log.Logger;
import com.beardedhen.common.utils.DisplayUtils;
import com.ralnora.MainActivity;
import com.ralnora.R;
import com.ralnora.configuration.Configuration;
import com.ralnora.device.DeviceStatusManager;
import com.ralnora.entity.ServerUrl;

import java.util.List;

public class SettingsDialog extends Dialog {

    private MainActivity mainActivity;
    private ServerUrlAdaptor serverUrlAdaptor;
    private PollPeriodAdaptor pollPeriodAdapter;
    private EditText serverUrl;
    private EditText browserUrl;
    private CheckBox browserRefresh;
    private Spinner serverPollPeriod;
    private RadioButton printerUsb;
    private RadioButton printerBluetooth;
    private TextView printerStatus;
    private TextView rawSettings;
    private Handler printerStatusHandler;
    private static final int PRINTER_STATUS_REFRESH = 5000;
    
    // Refreshes the printer status field and reschedules itself
    Runnable printerStatusChecker =  new Runnable() {
        public void run() {
            Log.v(Logger.TAG, "Updated printer status");
            printerStatus.setText(DeviceStatusManager.getPrinterStatus());
            // The runnable re-posts itself, so after the first run() the status refreshes every 5
            // seconds through printerStatusHandler until the dialog stops.
            printerStatusHandler.postDelayed(printerStatusChecker, PRINTER_STATUS_REFRESH);
        }
    };

    public interface OnLoginListener {
        public void onLogin(boolean loggedIn);
    };
    
    public SettingsDialog(Context context) {
        super(context);

        // The context must be a MainActivity, because any other Context fails this cast with a
        // ClassCastException; save() relies on this reference.
        mainActivity = (MainActivity) context;
        
        // Window features must be requested before setContentView, so this order has to stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Pan mode shifts the window so the focused field stays above the soft keyboard, instead
        // of resizing the layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.settings_dialog);
        DisplayUtils.setHideKeyboardOnBackgroundTouch(this);
        // A touch outside the dialog does not dismiss it, so half-edited settings are not lost by
        // accident.
        this.setCanceledOnTouchOutside(false);

        serverUrl = (EditText) findViewById(R.id.login_server_url);
        browserUrl = (EditText) findViewById(R.id.login_browser_url);
        browserRefresh = (CheckBox) findViewById(R.id.login_browser_refresh);
        serverPollPeriod = (Spinner) findViewById(R.id.login_server_poll_period);
        printerUsb = (RadioButton) findViewById(R.id.printer_connection_type_usb);
        printerBluetooth = (RadioButton) findViewById(R.id.printer_connection_type_bluetooth);
        printerStatus = (TextView) findViewById(R.id.printer_status_field);
        rawSettings = (TextView) findViewById(R.id.environment_variables);
        
        // The values are seconds, and PollPeriodAdaptor adds a suffix to each, so 30 appears as
        // "30 seconds".
        pollPeriodAdapter = new PollPeriodAdaptor(context, android.R.layout.simple_spinner_item,  new Integer[] {10, 30, 60});
        pollPeriodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        serverPollPeriod.setAdapter(pollPeriodAdapter);
        serverPollPeriod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                // Writes the chosen period straight to Configuration with no Save step; selections
                // made through setSelection in the constructor and in reset() also reach this
                // listener.
                Configuration.setOrderPollPeriod(getContext(), (Integer) adapter.getItemAtPosition(position));
            }
            
            public void onNothingSelected(AdapterView<?> arg0) {
            }            
        });

        // getPosition finds the stored seconds value in the 10, 30, 60 list, so a stored 60
        // selects position 2.
        serverPollPeriod.setSelection(pollPeriodAdapter.getPosition(Configuration.getOrderPollPeriodSeconds(context)));
        serverUrl.setText(Configuration.getServerUrl(context, false));
        browserRefresh.setChecked(Configuration.isBrowserRefresh(context));
        browserUrl.setText(Configuration.getBrowserUrl(context));
        printerUsb.setChecked(Configuration.isPrinterUsb(getContext()));
        // Both radios read the same flag, so exactly one of them is checked.
        printerBluetooth.setChecked(!Configuration.isPrinterUsb(getContext()));
        rawSettings.setText(Configuration.getRawEnvVariables(getContext()));
        

        Button saveButton = (Button) findViewById(R.id.save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                save();
            }
        });
        
        Button resetButton = (Button) findViewById(R.id.reset_settings);
        resetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                reset();
            }
        });

        Button cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SettingsDialog.this.dismiss();
            }
        });

        // Created on the thread that builds the dialog, so the status runnable is posted back onto
        // that thread's looper, and it exists before onStart first uses it.
        printerStatusHandler = new Handler();
    }

    /** The printer status refreshes while the dialog shows. */
    @Override
    protected void onStart() {
        super.onStart();
        printerStatusChecker.run();
    }

    @Override
    protected void onStop() {
        super.onStop();
        printerStatusHandler.removeCallbacks(printerStatusChecker);
    }

    private class ServerUrlAdaptor extends ArrayAdapter<ServerUrl> {
        public ServerUrlAdaptor(Context context, int textViewResourceId,  List<ServerUrl> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) super.getDropDownView(position, convertView, parent);
            ServerUrl serverUrl = getItem(position);
            view.setText(serverUrl.getType() + " " + serverUrl.getUrl());
            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) super.getView(position, convertView, parent);
            ServerUrl serverUrl = getItem(position);
            view.setText(serverUrl.getType() + " " + serverUrl.getUrl());
            return view;
        }
    }
    
    /**
     * Shows each period with a seconds suffix in both the closed spinner and its drop-down list.
     */
    private class PollPeriodAdaptor extends ArrayAdapter<Integer> {
        public PollPeriodAdaptor(Context context, int textViewResourceId, Integer[] objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) super.getDropDownView(position, convertView, parent);
            view.setText(getItem(position) + " seconds");
            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) super.getView(position, convertView, parent);
            view.setText(getItem(position) + " seconds");
            return view;
        }
    }
    
    /**
     * The poll period is not written here because the spinner listener has already stored it.
     */
    private void save() {
        Configuration.setServerUrl(getContext(), serverUrl.getText().toString());
        Configuration.setBrowserUrl(getContext(), browserUrl.getText().toString());
        Configuration.setBrowserRefresh(getContext(), browserRefresh.isChecked());
        Configuration.setPrinterUsb(getContext(), printerUsb.isChecked());
        DisplayUtils.hideSoftKeyboard(browserUrl);
        // Runs after setPrinterUsb so the activity can act on the newly stored printer type before
        // the dialog closes.
        mainActivity.verifyPrinterManager();
        dismiss();
    }

    /**
     * Only refills the widgets with default values; apart from the poll period, which the spinner
     * listener stores, nothing is persisted until Save.
     */
    private void reset() {    
        serverUrl.setText(Configuration.getDefaultServerURL());
        serverPollPeriod.setSelection(pollPeriodAdapter.getPosition(Configuration.getDefaultPollPeriod()));
        browserUrl.setText(Configuration.getDefaultBrowserURL());
        browserRefresh.setChecked(Configuration.getDefaultBrowserRefresh());
        // The printer radios are reloaded from the stored setting rather than from a default
        // value.
        printerUsb.setChecked(Configuration.isPrinterUsb(mainActivity));
        printerBluetooth.setChecked(!Configuration.isPrinterUsb(mainActivity));
    }    
}
