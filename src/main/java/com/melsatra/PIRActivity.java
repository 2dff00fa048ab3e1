/*
 * Shows a device's PIR settings screen, with four toggles and two spinners for the device node
 * that NVAppManager reports as current, and closes at once if there is none. The toggle and
 * spinner listeners only log and set the invokeFromUser, canEnterBell and canEnterLED1 flags to
 * true. updateButtonStatus stores a 1 or 0 in globalStatus and starts SetUnitStatusTask, which
 * shows a progress dialog on the UI thread, calls setUnitStatus with the unit tag on a worker
 * thread, then dismisses the dialog.
 */
package com.melsatra;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.manager.NVAppManager;
import com.ppvue.R;

public class PIRActivity extends NVBaseActivity {

    private final String TAG = PIRActivity.class.getSimpleName();
   
    private ToggleButton beepTB, toneTB, led2TB, workmodeTB;
    private Spinner bellSP, led1SP;
   
    /**
     * Holds the last status passed to updateButtonStatus, 1 or 0 for a toggle.
     */
    private int globalStatus = 0;
    private String deviceID;
    private NVDeviceNode node;
    /**
     * Kept so the inner task can pass the activity as the dialog's Context, where its own this
     * would be the task.
     */
    private PIRActivity mainActivity;
    /**
     * Starts true; each toggle listener sets it back to true whenever it finds it false, so a
     * false value lasts only until the next toggle change.
     */
    private boolean invokeFromUser = true;
    /**
     * Start false and become true on the first selection event, which a Spinner usually delivers
     * for its initial selection when laid out.
     */
    private boolean canEnterBell = false, canEnterLED1 = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pir_layout);   
        mainActivity = this;        
        
        node = NVAppManager.getInstance().getCurrentDeviceNode();
        // finish does not end onCreate, so the return is needed to keep initViews from running
        // without a node.
        if(node == null) {
            finish();
            return;
        }
        
        // Concatenating with "" turns deviceID into a String whatever its declared type.
        deviceID = node.deviceID + "";
        initViews();       
    }
   
    
    private void initViews() {
        
        beepTB = (ToggleButton)findViewById(R.id.beep);
        toneTB = (ToggleButton)findViewById(R.id.tone);
        led2TB = (ToggleButton)findViewById(R.id.led2);
        workmodeTB = (ToggleButton)findViewById(R.id.workmode);
               
        beepTB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                Log.i(TAG, "beep invoked onCheckedChanged..");
                if (!invokeFromUser) {
                    invokeFromUser = true;
                }
            }
        });
        
        toneTB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                Log.i(TAG, "tone invoked onCheckedChanged..");
                if (!invokeFromUser) {
                    invokeFromUser = true;
                }
            }
        });
        
        led2TB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                Log.i(TAG, "led2 invoked onCheckedChanged..");
                if (!invokeFromUser) {
                    invokeFromUser = true;
                }
            }
        });
        
        workmodeTB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                Log.i(TAG, "workmode invoked onCheckedChanged..");
                if (!invokeFromUser) {
                    invokeFromUser = true;
                }
            }
        });
          
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.bell, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ((Spinner)findViewById(R.id.bell_sp)).setAdapter(adapter);       
        // Fetches the same spinner the bell adapter was just set on, so bellSP already has its
        // items.
        bellSP = (Spinner) findViewById(R.id.bell_sp);
        bellSP.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                Log.i(TAG, "bellSP selected " + position);
                if (!canEnterBell) {
                    canEnterBell = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        
        adapter = ArrayAdapter.createFromResource(this, R.array.led1,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        led1SP = (Spinner) findViewById(R.id.led1_sp);
        led1SP.setAdapter(adapter);
        led1SP.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                Log.i(TAG, "led1SP selected "+position);
                if (!canEnterLED1) {
                    canEnterLED1 = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
          
        findViewById(R.id.refresh_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            }
        });
    }
       
    
    /**
     * Maps the toggle state to a unit status, so checked gives 1 and unchecked gives 0.
     */
    private void updateButtonStatus(boolean isChecked, String utag) {
        int status = isChecked? 1:0;
        updateButtonStatus(status, utag);
    }

    private void updateButtonStatus(int status, String utag) {
        globalStatus = status;
        // The unit tag is the task's only argument and reaches doInBackground as params[0].
        new SetUnitStatusTask().execute(utag);
    }

    private void setUnitStatus(String utag) {
    }

    private void updateUnits() {
        
    }
    
    /**
     * onPreExecute and onPostExecute run on the UI thread around doInBackground on a worker, so
     * the dialog is created and dismissed on the UI thread.
     */
    private final class SetUnitStatusTask extends
            AsyncTask<String, Void, Void> {
   
        ProgressDialog pd;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd = new ProgressDialog(mainActivity);
            pd.setMessage(getString(R.string.msg_loading));
            pd.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            // Needs at least one argument, since execute with none would throw when params[0] is
            // read.
            setUnitStatus(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            pd.dismiss();
        }

    }


}
