package com.bradaria.fcapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Bluetooth {
	final boolean DEBUG_MODE = true; //must be true in order to have bluetooth capabilities!
	
	//BLUETOOT STUFF:
	public BluetoothAdapter btAdapter; 
	public ConnectThread connectThread;
	public static ConnectedThread connectedThread; 
	public Context settingsContext;
	protected Vector btListeners; 
	
	public ArrayAdapter<String> listAdapter;
	public ArrayList<BluetoothDevice> devices;
	public ArrayList<BluetoothDevice> btDevicesList;
	public ArrayList<String> pairedDevices;
	public static BluetoothDevice selectedDevice;
	public IntentFilter filter;
	public static BroadcastReceiver receiver;
	public ScheduledExecutorService executorReceiver;
	
	boolean displayPairedChecked = false;
	boolean reconnectCalledOnce = false;
	boolean disconnectedProperly = false;
	public static String deviceName;
	public static String deviceAddress;
	
	//Variables
	public boolean connected; 
	String stringMsg = "", lastConnectedDeviceName, lastConnectedDevice;
	
	//Declare UI
	public Context context;
	public Activity activity;
	public boolean changingDevice;
	
	//Other
	int rxCount, lastCount, count, count256;
	double timer;
	int dialogTextSize = 0;	
	public boolean collectingData;
	double constant1, constant2, constant3;
	double inequal1, inequal2;
	double nCoeff1, nCoeff2, nCoeff3;
	char sign1, sign2, sign3;
	
	//Constants
	protected static final int SUCCESS_CONNECT = 0;
	protected static final int MESSAGE_READ = 1;
	public static final String OPTIONS_NAME = "OptionsPreferences";
	final public static UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	SharedPreferences optionsPreferences;

	//Threads
	ExecutorService executor;

	static String version = "", battVoltage = "", buzzerState = ""; 

	
	public Bluetooth(Context context, Activity activity){
		if(DEBUG_MODE){
			//TextView setup
			this.context = context;
			this.activity = activity;
			
			if(MainActivity.layoutUsed.equals("normal")){
				dialogTextSize = 18;
			}
			else if(MainActivity.layoutUsed.equals("large")){
				dialogTextSize = 22;
			}
			
			//BLUETOOTH:
			connected = false;
			changingDevice = false;
			listAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, 0);
			btAdapter = BluetoothAdapter.getDefaultAdapter();
			btDevicesList = new ArrayList<BluetoothDevice>();
			pairedDevices = new ArrayList<String>();
			
			//Create filter for new BT device found
        	filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        	
        	devices = new ArrayList<BluetoothDevice>();
		}
    }

	public void executor(){
	    if(executor != null) executor.shutdownNow(); //The last connection's pool is done
	    executor = Executors.newFixedThreadPool(5);
	    Runnable worker = new WorkerThread();
	    executor.execute(worker);
	}
	
	/**
	 * The runnable running in the background that waits for bluetooth messages
	 */
	public class WorkerThread implements Runnable {
		@Override
		public void run() {
			connectedThread.instantRead();
		}
		
		public String toString(){ return null;}
	}
	
	public void deviceList(){
	changingDevice = true;
	AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setNegativeButton(getStringFromFile("cancel"), null);
   
    View row = View.inflate(context, R.layout.alert_bluetooth_devices, null);
    builder.setView(row); //Setting inflated xml layout to show up
   
    //Setup switch
    Switch pairedSwitch = row.findViewById(R.id.pairedSwitch); 
    pairedSwitch.setTextOn("Yes");
    pairedSwitch.setTextOff("No");
    switchListener(pairedSwitch);
    
    keepSearchingForDevices();
   
    final AlertDialog alert = builder.create();
    alert.show(); //This line needs to be before 'alert.getBUtton()'
    alert.setCanceledOnTouchOutside(false);
    //Controlling normal buttons on alert (xml layout)
    Button cancel = alert.getButton(DialogInterface.BUTTON_NEGATIVE); 
    cancel.setTextSize(dialogTextSize);
   
    //Displaying list for selection of new device to connect to
    final ListView lv = row.findViewById(R.id.lv);
    listAdapter.notifyDataSetChanged();
    lv.setAdapter(listAdapter);
    lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
    public void onItemClick(AdapterView<?> a, View v, int i, long l) {
	          String s = listAdapter.getItem(i);
	          
	          if (connected){
	        	  fireDisconnectFromDevice();
	          }
	          
	          if(s.contains(getStringFromFile("paired"))){
		          for (BluetoothDevice device : btDevicesList) {
		        	  if(s.contains(device.getAddress())){
		        		  selectedDevice = device;
		        		  lastConnectedDeviceName = selectedDevice.getName();
		        		  lastConnectedDevice = selectedDevice.getAddress();
		        	  
		        		  connectThread = new ConnectThread(selectedDevice);
		        		  connectThread.start();
		        		  disconnectedProperly = false;
		        	  }
		          }
		          
		          executorReceiver.shutdownNow();
		          alert.dismiss();
	          }
	          else{
	        	  deviceNotPairedAlert(alert);
	          }
	      }});
    
	cancel.setOnClickListener(new View.OnClickListener() {
		public void onClick(View arg0) {
			executorReceiver.shutdownNow();
			alert.dismiss();
		}
	});
 }
	
	public void switchListener(Switch swit){
		swit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			    if(isChecked){
			        displayPairedChecked = true;
			        Log.i("DEBUG - Switch", "Switch on!");
			        
			        //Remove unpaired devices
			        for(int x=listAdapter.getCount()-1;x>=0;x--){
			        	String tempItem = listAdapter.getItem(x);
			        	if(!tempItem.contains("("+getStringFromFile("paired")+")")){
			        		listAdapter.remove(listAdapter.getItem(x));
			        	}
			        }
			    }
			    else{
			    	displayPairedChecked = false;
			        Log.i("DEBUG - Switch", "Switch off!");
			    }
		    }
		});		    
	}
	
	public void startDiscovery(){
		if(btAdapter.startDiscovery())
			Log.i("DEBUG", "BT Discovery started OK");
		else
			Log.i("DEBUG", "BT Discovery Start Failed");
		while(btAdapter.isDiscovering());
	}

	/**
	 *  Setting up and registering receiver for Bluetooth scanning
	 */
	public void startReceiver(){
	receiver = new BroadcastReceiver()
	  {
	  @Override
	  public void onReceive(Context context, Intent intent)
	  {
	   String action = intent.getAction();
	   BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	   Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
	   String pairedText = "("+getStringFromFile("paired")+")";
	   String name = "";

	   Log.i("DEBUG", "BT onReceive()");
	   if (BluetoothDevice.ACTION_FOUND.equals(action))
	   {
		   Log.i("DEBUG", "FOUND!: "+device.getName());
		   if(pairedDevices.size() > 0){
			   for(BluetoothDevice dev : pairedDevices){
				   if(dev.getAddress().equals(device.getAddress())){
					   name = (device.getName())+" "+pairedText+" \r\n"+device.getAddress();
					   break;
				   }
				   name = (device.getName())+"\r\n"+device.getAddress();
			   }
		   }
		   else{
			   name = (device.getName())+"\r\n"+device.getAddress();
		   }

		   //Add the device only if it is not listed yet
		   if(listAdapter.getPosition(name)<0){
			   if(displayPairedChecked && name.contains(pairedText)){
				   listAdapter.add(name);
			   }
			   else if(!displayPairedChecked){
				   listAdapter.add(name);
			   }
				   
			   listAdapter.notifyDataSetChanged();
		   }

		   if(!btDevicesList.contains(device)){
			   btDevicesList.add(device);
		   }
		   
	   }
	   else if(BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action))
	   {
		   Log.i("DEBUG", "BLUETOOTHT DISCOVERY STARTED");
	   }
	   else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
	   {
		   Log.i("DEBUG", "BLUETOOTH DISCOVERY FINISHED");   
	   }
	   else if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) 
	   {
		   Log.i("DEBUG", "BLUETOOTH STATE CHANGED");
		   if (btAdapter.getState() == BluetoothAdapter.STATE_OFF) { 
			   fireTurnOnBT();
		   }
	   }    
	   if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equalsIgnoreCase(action))
	   {
	       Log.i("DEBUG", "BLUETOOTH CONNECTION LOST");
	       deviceConnectionLost();
	   }
	  }
	 };
	 context.registerReceiver(receiver, filter);
	 
	 filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
	 context.registerReceiver(receiver, filter);
	 
	 filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
	 context.registerReceiver(receiver, filter);
	 
	 filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
	 context.registerReceiver(receiver, filter);
	}

	public void deviceNotPairedAlert(final AlertDialog alert1){
		if(DEBUG_MODE){
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setPositiveButton(getStringFromFile("ok"), null);
			builder.setNeutralButton(getStringFromFile("goToSettings"), null);
			
			View row = View.inflate(context, R.layout.alert_standard_title_message, null);
			builder.setView(row); //Setting inflated xml layout to show up

			TextView title = row.findViewById(R.id.title);
			title.setText(getStringFromFile("error"));
			
			TextView message = row.findViewById(R.id.message);
			message.setText(getStringFromFile("notPaired"));

			final AlertDialog alert = builder.create();
			alert.show(); //This line needs to be before 'alert.getBUtton()'
			
			//Controlling normal buttons on alert (xml layout)
			Button ok = alert.getButton(DialogInterface.BUTTON_POSITIVE);
			Button settings = alert.getButton(DialogInterface.BUTTON_NEUTRAL);
			ok.setTextSize(dialogTextSize);
			settings.setTextSize(dialogTextSize);
			
			ok.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					alert.dismiss();
				}
			});
			
			settings.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					executorReceiver.shutdownNow();
					 Intent intent = new Intent();
				     intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
				     context.startActivity(intent);
				     
					alert1.dismiss();
					alert.dismiss();
				}
			});			
		}
	}

	public void keepSearchingForDevices(){
		if(executorReceiver != null) executorReceiver.shutdownNow(); //Stop any earlier scan before starting this one
		executorReceiver = Executors.newSingleThreadScheduledExecutor();
	     
	    Runnable scan = new Runnable() {
	        public void run() {
	        	Log.i("DEBUG", "TRIED AGAIN!");
	        	startDiscovery();
	        	while(btAdapter.isDiscovering());
	        }
	    };

	    executorReceiver.scheduleWithFixedDelay(scan, 5, 5, TimeUnit.SECONDS);
	}
	
	public void deviceConnectionLost(){
		if(executorReceiver != null) executorReceiver.shutdownNow(); //Stop any earlier scan before starting this one
		executorReceiver = Executors.newSingleThreadScheduledExecutor();
		
		float size = 0;
		if(MainActivity.layoutUsed.equals("normal")){
			size = 1.0f;
		}
		else if(MainActivity.layoutUsed.equals("large")){
			size = 1.5f;
		}
		
		//Create message for progress dialog
		SpannableString span = new SpannableString(getStringFromFile("btConnectionLostMessage1")+lastConnectedDeviceName+getStringFromFile("btConnectionLostMessage2"));
		RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(size);
		span.setSpan(relativeSizeSpan, 0, span.length(), 0);
		
		//Create button text stuff
		SpannableString buttonSpan = new SpannableString(getStringFromFile("cancel"));
		RelativeSizeSpan relativeSizeSpanButton = new RelativeSizeSpan(size);
		buttonSpan.setSpan(relativeSizeSpanButton, 0, buttonSpan.length(), 0);
		
		final ProgressDialog progressDialog;
		//Create dialog
		if(settingsContext != null)
			progressDialog = new ProgressDialog(settingsContext);
		else
			progressDialog = new ProgressDialog(context);
		
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage(span);
		
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, buttonSpan,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						executorReceiver.shutdownNow();
						progressDialog.dismiss();
					}
				});
	    progressDialog.show();
		
	    
	    Runnable scan = new Runnable() {
	        public void run() {
	        	if(!connected){
		        	Log.i("DEBUG", "Attempting to reconnect");
		        	
		        	//Select and attempt to establish connection with new device
			        for (BluetoothDevice device : btDevicesList) {
			        	if(device.getAddress().equals(lastConnectedDevice)){
			        		selectedDevice = device;
			        		ConnectThread connectThread = new ConnectThread(selectedDevice);
				        	connectThread.start();
				        	reconnectCalledOnce = false;
			        	}
			        }
	        	}
	        	else{
					executorReceiver.shutdownNow();
					progressDialog.dismiss();
	        	}
	        }
	    };
	
	executorReceiver.scheduleWithFixedDelay(scan, 1, 6, TimeUnit.SECONDS);
	}
	
	public void unregisterBTReceiver(){ 
		try{
	     	context.unregisterReceiver(receiver);
	     	Log.i("NOTE", "Unregistered receiver successfully");
	     }
	     catch(Exception e){
	    	 Log.i("NOTE", "Didn't unregister receiver");
	     }
	}
	
	
	/**
	 * Class representing a thread that connects to the BT device device. 
	 * Sends a message to the mHandler when connection is made
	 */
	public class ConnectThread extends Thread {
	    private final BluetoothSocket mmSocket;
	 
	    public ConnectThread(BluetoothDevice device) {
	        BluetoothSocket tmp = null;
	        try{
	            tmp = device.createRfcommSocketToServiceRecord(MY_UUID);
	        } 
	        catch(IOException e){
	        	Log.i("Error", "IO Exception in ConnectThread - Bluetooth.java");
	        }
	        mmSocket = tmp;
	    }
	    
	    public void run() {
	        if(mmSocket == null) return; //No socket could be created for the device
	        try {
	            mmSocket.connect();
	        } 
	        catch(IOException connectException) { 
	            try { 
	            	mmSocket.close(); 
	            } 
	            catch(IOException closeException){ 
	            	Log.i("Error", "IO Exception in ConnectThread/run() - Bluetooth.java");
	            }
	            return; 
	        }    
	        mHandler.obtainMessage(SUCCESS_CONNECT, mmSocket).sendToTarget(); 
	    }
	    
	    public void cancel() { 
	        try {
	        	mmSocket.close();
	        } 
	        catch(IOException e) { 
	        	Log.i("Error", "IO Exception in ConnectThread/cancel() - Bluetooth.java");
	        }
	    }
	}
	 
	/**
	 * Class that takes care of reading and writing bytes
	 */
	public class ConnectedThread extends Thread {
	    private BluetoothSocket mmSocket;
	    private InputStream mmInStream;
	    private OutputStream mmOutStream;
	    private boolean reading;
	 
	    public ConnectedThread(BluetoothSocket socket) {
	        mmSocket = socket;
	        InputStream tmpIn = null;
	        OutputStream tmpOut = null;
	 
	        // Get the input and output streams; they stay null if the socket fails
	        try { 
	        	tmpIn = socket.getInputStream();
	        	tmpOut = socket.getOutputStream();
	        } 
	        catch(IOException e) {
	        	Log.i("Error", "IO Exception in ConnectedThread - Bluetooth.java");
	        }
	        mmInStream = tmpIn;
	        mmOutStream = tmpOut;
	        reading = true;
	    }
		    
	    public void instantRead() { 
    		while (reading) {
    	        try {
    	        	if(mmInStream != null){
    	        		// Read from the InputStream
    	        		byte[] buffer = new byte[1024];
    	        		int bytes = mmInStream.read(buffer);
    	        		// Send the obtained bytes to the handler
    	        		mHandler.obtainMessage(MESSAGE_READ, bytes, -1, buffer).sendToTarget();
    	        	}
    	        } 
    	        catch(IOException e) {
	        		Log.i("Error", "IO Exception in ConnectedThread/instantRead() - Bluetooth.java");
    	        	
    	        	activity.runOnUiThread(new Runnable() {
    				    public void run() {
    				        if(!reconnectCalledOnce && !disconnectedProperly && !changingDevice){
    				        	fireDisconnectFromDevice();
    				        	deviceConnectionLost();
    				        	reconnectCalledOnce = true;
    				        }
    				        changingDevice = false;
    				    }
    				});
    	        	//Wait before reading again, so a lost link is not retried in a tight loop
    	        	try {
    	        		Thread.sleep(500);
    	        	}
    	        	catch(InterruptedException interrupted) {
    	        		reading = false;
    	        	}
    	        }
    		}
	    }
	    
	    public void read() { 
    		try{
    			byte[] buffer = new byte[128];
    			int bytes = mmInStream.read(buffer);
    			String readMessage = new String(buffer, 0, bytes, "UTF-8");
    			Toast.makeText(context.getApplicationContext(), readMessage, Toast.LENGTH_LONG).show();
    		}
    		catch(IOException e){
    			Toast.makeText(context.getApplicationContext(), "error", Toast.LENGTH_LONG).show();
    		}
	    }
	 
	    public void write(byte[] bytes) {
	        try {
	        	mmOutStream.write(bytes);
	        }
	        catch(IOException e){
	        	fireDisconnectFromDevice();
	        	deviceConnectionLost();
	        }
	    }
	 
	    public void cancel() { 
	        try {
	        	reading = false;
	        	mmInStream.close();
	        	mmOutStream.close();
	            mmSocket.close();
	        } 
	        catch(Exception e) {
	        	Log.i("DEBUG", "ERROR");
	        }
	        
	        mmInStream = null;
	        mmOutStream = null;
	        mmSocket = null;
	        
	        connected = false;
	    }    
	}
	
	/**
	 * Handler used to take care of receiving string from the Bluetooth device
	 */
	public Handler mHandler = new Handler() {
	    public void handleMessage(Message msg) {
	    	super.handleMessage(msg);
	        switch (msg.what) {
	        case SUCCESS_CONNECT:
	            connected = true;
	            connectedThread = new ConnectedThread((BluetoothSocket)msg.obj);

	            deviceName = selectedDevice.getName();
	            deviceAddress = selectedDevice.getAddress();
	            
	            //Stop discovery* from looking for bt devices
	        	btAdapter.cancelDiscovery();
	            listAdapter.clear();
			    listAdapter.notifyDataSetChanged();
	            executor();
	            
	            //Send command "M" to the device
	    		connectedThread.write("M".getBytes());
	                      
	            fireDeviceConnectedScreenUpdate();
	            break;
	            
	        case MESSAGE_READ:
	        	try{
					byte[] buffer = (byte[]) msg.obj;
					stringMsg = new String(buffer);
	        		
					//Data message: hex cycle counter and hex timer value
					if(stringMsg.substring(0,1).equals("d")){
						//Keep track of finished cycles
						lastCount = rxCount;
						rxCount = Integer.valueOf(stringMsg.substring(1,3),16); 
						if(rxCount<lastCount){
							count256+=256;
						}
						
						//Time in seconds
						timer = Integer.valueOf(stringMsg.substring(4,8),16);
						timer = timer * 0.0033334;
						timer = ((int)((timer+0.005)*10))/10.0; //rounding
						
						if(timer< 3) count256 = 0;
						count = rxCount + count256 + 1;
						
						fireDataReceived();
					}
					
					if(stringMsg.substring(0,1).equals("v")){
						version = stringMsg.replaceAll("[\\u0000-\\u001f]", "");
						fireGetVersion();
					}
					if(stringMsg.substring(0,1).equals("b")){
						battVoltage = stringMsg.replaceAll("[\\u0000-\\u001f]", "");
						fireGetBattVoltage();
					}
					if(stringMsg.substring(0,1).equals("F") || stringMsg.substring(0,1).equals("U") || stringMsg.substring(0,1).equals("Z")){						
						buzzerState = stringMsg.replaceAll("[\\u0000-\\u001f]", "").substring(0,1);
						fireGetBuzzerState();
					}

	        	}
	        	catch(Exception e){
	        		Log.i("Error", "Exception in mHandler - Bluetooth.java");
	        		e.printStackTrace();
	        	}
	            break;
	        }
	    }
	};
	 
	public void addBTEventListener(BtEvents listener){
	    if(btListeners == null){
	        btListeners = new Vector();
	    }	    
	    btListeners.addElement(listener);
	}
	 
	protected void fireTurnOnBT(){
	    if (btListeners != null && !btListeners.isEmpty()) {
		    Enumeration e = btListeners.elements();
		    while (e.hasMoreElements()) {
			    BtEvents component = (BtEvents) e.nextElement();
			    component.turnOnBT();
			}
		}
	}	 
	protected void fireDeviceConnectedScreenUpdate(){
	    if (btListeners != null && !btListeners.isEmpty()) {
		    Enumeration e = btListeners.elements();
		    while (e.hasMoreElements()) {
			    BtEvents component = (BtEvents) e.nextElement();
			    component.deviceConnectedScreenUpdate();
			}
		}
	}
	protected void fireDataReceived(){
	    if (btListeners != null && !btListeners.isEmpty()) {
		    Enumeration e = btListeners.elements();
		    while (e.hasMoreElements()) {
			    BtEvents component = (BtEvents) e.nextElement();
			    component.dataReceived();
			}
		}
	}
	protected void fireGetVersion(){
	    if (btListeners != null && !btListeners.isEmpty()) {
		    Enumeration e = btListeners.elements();
		    while (e.hasMoreElements()) {
			    BtEvents component = (BtEvents) e.nextElement();
			    component.getVersion();
			}
		}
	}
	protected void fireGetBattVoltage(){
	    if (btListeners != null && !btListeners.isEmpty()) {
		    Enumeration e = btListeners.elements();
		    while (e.hasMoreElements()) {
			    BtEvents component = (BtEvents) e.nextElement();
			    component.getBattVoltage();
			}
		}
	}
	protected void fireGetBuzzerState(){
	    if (btListeners != null && !btListeners.isEmpty()) {
		    Enumeration e = btListeners.elements();
		    while (e.hasMoreElements()) {
			    BtEvents component = (BtEvents) e.nextElement();
			    component.getBuzzerState();
			}
		}
	} 
	protected void fireDisconnectFromDevice(){
	    if (btListeners != null && !btListeners.isEmpty()) {
		    Enumeration e = btListeners.elements();
		    while (e.hasMoreElements()) {
			    BtEvents component = (BtEvents) e.nextElement();
			    component.disconnectFromDevice();
			}
		}
	} 
	
	public String getStringFromFile(String nameOfString) 
	{
		String packageName = context.getPackageName();				
		// Get the ID by name string
		int rid = context.getResources().getIdentifier(nameOfString, "string", packageName);
		// Get the string by the ID
		return context.getString(rid);
	}
}
