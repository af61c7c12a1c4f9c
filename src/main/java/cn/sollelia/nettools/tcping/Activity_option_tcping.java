/*
 * Measures how long a TCP connection takes to open to a host and port, a given number of times,
 * and shows one line per attempt plus an average in a scrolling text log. The start button calls
 * startfun, which saves the typed host to both history stores, parses port and count, and starts a
 * worker thread. That thread resolves the host and runs tcpingAddress for each address, which
 * calls measureConnect once per attempt and sends each result line to the main-thread handler for
 * appending. A camera scan can fill the host field, and the log can be cleared or shared as plain
 * text.
 */
package cn.sollelia.nettools.tcping;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.sollelia.nettools.AppUtils;
import cn.sollelia.nettools.AutoCompleteAdapter;
import cn.sollelia.nettools.R;
import cn.sollelia.nettools.ZFlowLayout;

import com.acker.simplezxing.activity.CaptureActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.regex.Pattern;

import utils.HistoryStore;

public class Activity_option_tcping extends AppCompatActivity {

    /**
     * Read from the launching intent in onCreate; it is also put into a Properties object there.
     */
    String option;
    String channel;

    Button cleanButton;
    ZFlowLayout historyLayout;
    Button startButton;
    TextView outputView;

    /**
     * hostInput and historyInput are bound to the same view in onCreate, so the typed host, the
     * autocomplete dropdown and the saved custom history all use one text field.
     */
    private AutoCompleteTextView hostInput;
    private AutoCompleteTextView historyInput;
    TextView titleView;
    /**
     * Starts at -1 so the first filter result always sets the dropdown height, since a real line
     * count is never negative.
     */
    private int lastDropDownLines = -1;
    private static int currentLines = -1;
    /**
     * Pixel height of one dropdown row, taken from the adapter in setupAutoComplete and multiplied
     * by the visible row count.
     */
    private static int itemHeight;
    Button modeButton;
    private AutoCompleteAdapter historyAdapter;
    private boolean simpleMode = false;
    public static final String TAG = "AD-BannerActivity";
    /**
     * Connect timeout in milliseconds for each attempt. tcpingAddress raises it by 4000 after
     * every timeout, and the field keeps the raised value for later attempts, addresses and runs.
     */
    private int timeoutMs = 6000, pingCount;
    EditText portInput;
    EditText countInput;
    Button scanButton;
    private ProgressBar progressBar;
    /**
     * Created in onCreate on the main thread. The worker thread sends it one message per output
     * line, and each message carries its text under the "tp" key.
     */
    private Handler handler;
    /**
     * One slot per attempt for the current address: a connect time in ms, -1 for a timeout, or -2
     * for an I/O error. It is replaced for each address.
     */
    private long[] results;
    private Runnable pendingTask;
    /**
     * Created when the activity is constructed on the main thread, so work posted to it from the
     * worker thread runs where views may be touched.
     */
    Handler uiHandler = new Handler();




    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * readHistory right after sees the new value.
     */
    private void writeHistory(String prefKey, String value) {
        SharedPreferences prefs = getSharedPreferences("recent_history", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(prefKey, value);
        editor.apply();
    }

    /**
     * "<empty>" is the marker for a key that was never written. Callers either compare against it
     * or strip it out.
     */
    private String readHistory(String prefKey) {
        SharedPreferences prefs = getSharedPreferences("recent_history", Context.MODE_PRIVATE);
        return prefs.getString(prefKey, "<empty>");
    }

    // history entries are stored as one string, each entry followed by ":-P"
    private String[] splitHistory(String prefKey) {
        // String.split drops trailing empty pieces, so "a:-Pb:-P" gives ["a", "b"]. A missing key
        // gives the single element "<empty>".
        String history = readHistory(prefKey);
        String[] result = history.split(":-P");
        // Only the 50 oldest entries are kept in the returned array. The stored string itself is
        // not shortened.
        if (result.length > 50) {
            String[] trimmedResult = new String[50];
            System.arraycopy(result, 0, trimmedResult, 0, 50);
            return trimmedResult;
        }
        return result;
    }

    public  int dip2px(int dpValue) {
        float scale = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel. At density 2.0, 10 dp gives 10*2+0.5 = 20.5, which
        // truncates to 20 px.
        return (int)(dpValue * scale + 0.5);
    }

    /**
     * Appends the trimmed input to the ":-P" list under prefKey. Only the "Custom" category also
     * pushes the new entry into the live dropdown adapter, so it appears without a reload.
     */
    private void saveHistoryEntry(AutoCompleteTextView input, String prefKey, String category) {
        String currentInput = input.getText().toString().trim();
        if (TextUtils.isEmpty(currentInput)) {
            Toast.makeText(this, "Please type something again.", Toast.LENGTH_SHORT).show();
        }
        else {
            String history = readHistory(prefKey);
            // The "<empty>" marker must not become part of the list, so a never-written key starts
            // from an empty builder.
            StringBuilder updatedHistory = "<empty>".equals(history) ? new StringBuilder() : new StringBuilder(history);
            updatedHistory.append( currentInput + ":-P");
            // Duplicates are not stored. With history "a:-Pb:-P" and input "b", nothing is written
            // and the adapter is not changed; input "a.b" does not match "x.a.b".
            if (!(":-P" + history).contains(":-P" + currentInput + ":-P")) {
                writeHistory(prefKey, updatedHistory.toString());
                if ("Custom".equals(category))
                    historyAdapter.add(currentInput);
            }
        }
    }

    private void setupAutoComplete() {
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }

        };
        // The watcher's callbacks are empty, so it does not change the text or the suggestions.
        historyInput.addTextChangedListener(watcher);
        final ArrayList<String> dataSet = new ArrayList<>();
        // Loads the saved custom entries. The "<empty>" marker from a never-written key is removed
        // so it is not offered as a suggestion.
        String[] recs = splitHistory("history_custom");
        dataSet.addAll(Arrays.asList(recs));
        dataSet.remove("<empty>");

        historyAdapter = new AutoCompleteAdapter(this, dataSet);
        // setDefaultMode, setSupportPreview and getSimpleItemHeight belong to AutoCompleteAdapter,
        // whose code is not shown here; only the item height value is used below.
        historyAdapter.setDefaultMode(6);
        historyAdapter.setSupportPreview(true);
        itemHeight = historyAdapter.getSimpleItemHeight();

        historyAdapter.setOnFilterResultsListener(new AutoCompleteAdapter.OnFilterResultsListener() {
            @Override
            public void onFilterResultsListener(int num) {
                // Shows at most five rows and scrolls past that. For example, 8 matches gives a
                // height of itemHeight*5, and 0 matches gives a height of 0.
                currentLines = num;
                if (num > 5) {
                    currentLines = 5;
                }
                // Resizes only when the visible row count changes, so typing that keeps the same
                // number of matches does not set the height again.
                if (currentLines != lastDropDownLines) {
                    lastDropDownLines = currentLines;
                    historyInput.setDropDownHeight(itemHeight * currentLines);
                }

            }
        });

        historyAdapter.setOnSimpleItemDeletedListener(new AutoCompleteAdapter.OnSimpleItemDeletedListener() {
            @Override
            public void onSimpleItemDeletedListener(String sentence) {
                String historys = readHistory("history_custom");
                // The delimiter is removed too, so the stored string stays a list of "entry:-P"
                // pairs. Only the whole entry matches, not the end of a longer one.
                historys = (":-P" + historys).replace(":-P" + sentence + ":-P", ":-P").substring(3);
                writeHistory("history_custom", historys);
            }
        });
        historyInput.setAdapter(historyAdapter);
        // Suggestions appear from the first typed character onward.
        historyInput.setThreshold(1);
    }

    private void onCameraGranted() {
        // Uses the same request code 1 as the direct scan path, so onActivityResult handles both
        // the same way.
        startActivityForResult(new Intent(this, CaptureActivity.class), 1);
    }

    /**
     * Marks normal ping output lines: those starting with a count and " bytes from ", such as "64
     * bytes from ...", or starting with "PING ". Pattern.matches must match the whole line, which
     * the trailing ".*" allows.
     */
    public static boolean pingfilter(String str)
    {
        String regEx = "(^[0-9]+ bytes from |^PING ).*";
        return Pattern.matches(regEx, str);
    }

    public void startfun(View view){
        // Read before any other step and not trimmed, so leading or trailing spaces go into the
        // name lookup.
        final String host = hostInput.getText().toString();
        // The progress bar is shown and both histories are saved before the numbers are parsed, so
        // the host is recorded even when parsing then fails.
        startProgressBar();
        saveHistoryEntry(historyInput, "history_custom", "Custom");
        saveHostHistory();
        // Port and count must be decimal integers. They are parsed here on the UI thread, before
        // the worker thread starts; an empty or too long number stops here.
        final int port, count;
        try {
            port =  Integer.valueOf(portInput.getText().toString());
            count =  Integer.valueOf(countInput.getText().toString());
        } catch (NumberFormatException e) {
            stopProgressBar();
            Toast.makeText(this, "Please type something again.", Toast.LENGTH_SHORT).show();
            return;
        }
        // One run at a time: the runs share the results and pingCount fields.
        startButton.setEnabled(false);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Resolution runs here on the worker thread because it may do network I/O.
                    // Every IPv4 and IPv6 address returned is measured in turn, each with its own
                    // full set of attempts.
                    final InetAddress[] addresses = InetAddress.getAllByName(host);
                    for (InetAddress address : addresses) {
                        // InetAddress.toString() has the form "hostname/literal", so the part
                        // after the slash is the numeric address used in the output lines.
                        String ip = address.toString().split("/")[1];
                        tcpingAddress(address, ip, port,count);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // For example an unknown host: msg=UnknownHostException.
                    Message msg =new Message();
                    Bundle b=new Bundle();
                    msg.what = 10; //任意值
                    b.putString("tp", "tcping: " + host + " port: "+port+" msg=" + e.getClass().getSimpleName());
                    msg.setData(b);
                    handler.sendMessage(msg);
                } finally {
                    // Runs whether the run succeeded or failed, so the start button is always
                    // re-enabled and the spinner hidden. It is posted because views may only be
                    // changed on the main thread.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                startButton.setEnabled(true);
                                stopProgressBar();
                            }catch (Exception ex){

                            }
                        }
                    });
                }
            }
        });
        t.start();
    }

    /**
     * Returns false when the address or ip is null, or when two attempts in a row fail the same
     * way. Otherwise it returns true after sending an average line, which is skipped when no
     * attempt succeeded. A count of 0 makes no attempts and sends nothing.
     */
    private boolean tcpingAddress(InetAddress address, String ip, int port, int pingTimes) throws InterruptedException {
        this.pingCount = pingTimes;
        this.results = new long[pingTimes];
        if(address != null && ip != null) {
            boolean netError = false;
            InetSocketAddress inetSocketAddress = new InetSocketAddress(address, port);
            for(int i = 0; i < this.pingCount; ++i) {
                this.measureConnect(inetSocketAddress, this.timeoutMs, i);
                // measureConnect has just filled results[i], so the checks below read this
                // attempt's outcome.
                if(this.results[i] == -1L) {


                    int seq = i + 1;
                    String tp =seq+"'s " + "  tcping: " + ip + " port: "+port+"msg=TimeOut"+", "+" ";

                    Message msg =new Message();
                    Bundle b=new Bundle();
                    msg.what = 10; //任意值
                    b.putString("tp", tp);
                    msg.setData(b);
                    handler.sendMessage(msg);

                    // Each timeout gives the next attempt 4 seconds more: 6000 ms, then 10000 ms
                    // after the first timeout.
                    this.timeoutMs += 4000;

                    // two timeouts in a row abort the run
                    if(i != 0 && this.results[i - 1] == -1L) {
                        netError = true;
                        break;
                    }
                } else {
                    if(this.results[i] == -2L) {

                        String tp =i+1 +"'s " + "  tcping: " + ip + " port: "+port+"msg=IOException";

                        Message msg =new Message();
                        Bundle b=new Bundle();
                        msg.what = 10; //任意值
                        b.putString("tp", tp);
                        msg.setData(b);
                        handler.sendMessage(msg);

                        // two I/O errors in a row abort the run
                        if(i != 0 && this.results[i - 1] == -2L) {
                            netError = true;
                            break;
                        }
                    } else {

                        String tp =(i+1) +"'s " + "  tcping: " + ip + " port: "+port+" time="+results[i]+"ms "+"\n";

                        Message msg =new Message();
                        Bundle b=new Bundle();
                        msg.what = 10; //任意值
                        b.putString("tp", tp);
                        msg.setData(b);
                        handler.sendMessage(msg);

                        Log.e(TAG,(i+1) +"'s " + "  tcping: " + ip + " time="+results[i]+"ms "+"\n");

                    }
                }

                // Half-second pause between attempts. An aborted run leaves through break and
                // skips it.
                Thread.sleep(500);
            }

            // An aborted run sends no average line, even if some attempts succeeded.
            if(netError) {

                return false;
            } else {
                long successTimeSum = 0;
                long successCount = 0;

                // Only positive times count toward the average, so failed attempts (-1 or -2) are
                // left out. For example, results [20, -1, 40] give (20+40)/2 = 30 ms, and integer
                // division drops any fraction.
                for (int i = 0; i < this.pingCount; i++) {
                    if (this.results[i] > 0) {
                        successCount++;
                        successTimeSum = successTimeSum + this.results[i];
                    }
                }

                if (successCount > 0) {
                    long average = successTimeSum/successCount;
                    String tp = "End" + " tcping: " + ip + " port: "+port+" average="+average+"ms"+"\n";

                    Message msg =new Message();
                    Bundle b=new Bundle();
                    msg.what = 10; //任意值
                    b.putString("tp", tp);
                    msg.setData(b);
                    handler.sendMessage(msg);

                    Log.e(TAG, "tcping: " + ip + " average="+average+"ms"+"\n");
                }

                return true;
            }
        } else {
            return false;
        }
    }

    // stores the connect time, -1 on timeout or -2 on I/O error
    private void measureConnect(InetSocketAddress inetSocketAddress, final int timeoutMs, int index) {
        Socket socket = null;
        try {
            socket = new Socket();
            long startTime = System.currentTimeMillis();
            socket.connect(inetSocketAddress, timeoutMs);
            long endTime = System.currentTimeMillis();
            long connectTime = endTime - startTime;
            results[index] = connectTime;
        } catch (SocketTimeoutException e) {
            results[index] = -1;
            e.printStackTrace();
        } catch (IOException e) {
            results[index] = -2;
            e.printStackTrace();
        } finally {
            // Closes the socket after every attempt, including failed ones, so each attempt opens
            // a new connection.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void startProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void stopProgressBar() {
        progressBar.setVisibility(View.GONE);
    }
    /**
     * Uses the untrimmed text, so input made only of spaces is still saved. After saving, the chip
     * row is rebuilt to show the updated list.
     */
    public void saveHostHistory()
    {
        if (!isNullorEmpty(hostInput.getText().toString())) {
            HistoryStore.getInstance(this).save(hostInput.getText().toString());
            initHistory();
        }
    }


    /**
     * A string of spaces is not counted as empty.
     */
    public boolean isNullorEmpty(String s) {
        if (null == s || "".equals(s))
            return true;
        return false;
    }

    /**
     * Rebuilds the chip row from HistoryStore: one clickable chip per entry, followed by a clear
     * button. The first null or empty entry ends the method at once, so later entries and the
     * clear button are not added in that case.
     */
    public void initHistory(){
        final String[] a = HistoryStore.getInstance(this).getHistoryList();
        ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置子控间件的外边距。
        layoutParams.setMargins(10, 10, 10, 10);
        // Old chips are removed first, so calling this again after a save or clear does not leave
        // duplicate chips.
        historyLayout.removeAllViews();
        for (int i = 0; i < a.length ; i++) {
            if (isNullorEmpty(a[i])) {
                return;
            }
            View history = getLayoutInflater().inflate(R.layout.item_history, null);
            TextView history_t = history.findViewById(R.id.history_t);
            history_t.setText(a[i]);
            historyLayout.addView(history, layoutParams);
            // The index is copied into a final variable so the click listener refers to the chip
            // it was made for.
            final int index = i;
            history_t.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Fills the host field and moves the cursor to the end, then saves the chosen
                    // host to HistoryStore again. The chip row is not rebuilt here.
                    hostInput.setText(a[index]);
                    hostInput.setSelection(a[index].length());
                    if (!isNullorEmpty(a[index]))
                        HistoryStore.getInstance(getApplicationContext()).save(hostInput.getText().toString());
                }
            });
        }
        View clean = getLayoutInflater().inflate(R.layout.item_history_cleanhistory, null);
        View cleanimg = clean.findViewById(R.id.cleanhistroy_btn);
        LinearLayout.LayoutParams ivLayoutParams = new LinearLayout.LayoutParams(dip2px(10), dip2px(10));
        cleanimg.setLayoutParams(ivLayoutParams);
        historyLayout.addView(clean, layoutParams);
        cleanimg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After clearing the store, rebuilding leaves only the clear button, because the
                // list is then expected to be empty.
                HistoryStore.getInstance(getBaseContext()).cleanHistory();
                initHistory();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 comes from both scan paths. The scanned text replaces whatever is in the
        // host field.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            hostInput.setText(data.getStringExtra("SCAN_RESULT"));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_option_tcping);
        option = getIntent().getStringExtra("option");
        // channel and props are set here, but nothing else in this class reads them.
        channel = AppUtils.getChannel(this);
        Properties props = new Properties();
        props.setProperty("option", option);
        cleanButton = findViewById(R.id.button2);
        cleanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clean_button(v);
            }
        });
        historyLayout = findViewById(R.id.temp);
        // Called before hostInput is assigned. This works because the chip click listeners read
        // the hostInput field only when a chip is clicked, after onCreate has finished.
        initHistory();
        startButton = findViewById(R.id.startBtn);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startfun(v);
            }
        });

        outputView = findViewById(R.id.pingView);
        hostInput = findViewById(R.id.hostInput);
        // The same view as hostInput, so startfun saves one text both to the custom autocomplete
        // history and to HistoryStore.
        historyInput = findViewById(R.id.hostInput);
        titleView =findViewById(R.id.mytitle);
        progressBar =  findViewById(R.id.progressBar);


        View imageShare = findViewById(R.id.imageShare);

        imageShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share_click(v);
            }
        });

        modeButton = findViewById(R.id.btnMode);
        modeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles simpleMode and the button label only; the tcping run in startfun does
                // not read the flag.
                if (!simpleMode) {
                    simpleMode = true;
                    modeButton.setText("简约模式");
                } else {
                    simpleMode = false;
                    modeButton.setText("正常模式");
                }
            }
        });
        View homeImg = findViewById(R.id.imagehome);
        homeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });
        portInput = findViewById(R.id.portInput);
        countInput = findViewById(R.id.countInput);
        scanButton = findViewById(R.id.button);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With CAMERA not yet granted, the scan starts later from
                // onRequestPermissionsResult, which matches on the request code 0x1111.
                if (ContextCompat.checkSelfPermission(Activity_option_tcping.this,
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // request the camera permission
                    ActivityCompat.requestPermissions(Activity_option_tcping.this,
                            new String[]{Manifest.permission.CAMERA},
                            0x1111);
                } else {
                    startActivityForResult(new Intent(Activity_option_tcping.this, CaptureActivity.class),
                            1);
                }
            }
        });

        titleView.setText("Tcping");

        // Needs historyInput, so it must come after the findViewById calls above.
        setupAutoComplete();
        // Assigned last in onCreate. Worker threads use it only after the start button is clicked,
        // by which time it is set. Each message adds its "tp" text and a newline to the end of the
        // log.
        handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                    outputView.setText(outputView.getText().toString() +msg.getData().get("tp")+"\n");
            }
        };
    }

    @Override
    protected void onDestroy() {
        // Any exception from removing callbacks or from super.onDestroy is printed and not passed
        // on.
        try {
            handler.removeCallbacks(pendingTask);
            super.onDestroy();
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 0x1111) {
            // grantResults can be empty when the permission request is interrupted, so its length
            // is checked before reading the first element.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission Granted
                onCameraGranted();
            } else {
                // Permission Denied
                Toast.makeText(this, "你必须充许应用使用该权限，否则无法使用该功能！", Toast.LENGTH_LONG).show();
            }
            return;
        }
    }


    public void clean_button(View v){
        // Clears only the on-screen log; neither history is changed.
        outputView.setText("");
    }


    /**
     * Runs the system ping command and reads its output line by line on the calling thread, so it
     * blocks until the command ends. Each line is appended to the log on the UI thread, and in
     * simple mode lines matched by pingfilter are not shown. It returns the full output plus
     * "successful~" when the command exits with 0, or a failure note otherwise.
     */
    public String ping(String ip, String option, boolean simpleMode) {
        Process process=null;
        String result = "ping v4" + ip;
        try {
            if (option.equals("")) {
                // An empty option string is replaced with a count of 5 packets and a 100 second
                // deadline.
                option = " -c 5 -w 100 ";
            }
            String command = "ping " + option + " " + ip;
            // exec splits the command on whitespace, so options and the host become separate
            // arguments and no shell is involved.
            process = Runtime.getRuntime().exec(command);

            InputStream inputStream = process.getInputStream();

            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuffer buf = new StringBuffer();
            String str = null;
            try {
                while ((str = reader.readLine()) != null) {
                    buf.append(str + "\n");
                    final String a = str;
                    if (pingfilter(a)) {
                        if (!simpleMode)
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    outputView.setText(outputView.getText().toString() + "\n" + a);
                                }
                            });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                outputView.setText(outputView.getText().toString() + "\n" + a);
                            }
                        });
                    }
                }
            } catch (IOException e) {
                result += "\nfailed~ IOException";
                return result;
            }
            result = buf.toString();
            // waitFor is called after the output has been fully read, so the command cannot block
            // on a full output pipe.
            if (process.waitFor() == 0) {
                return result + "\nsuccessful~";
            }
            return result + "\nfailed~ cannot reach the IP address";
        } catch (IOException e1) {
            return result + "\nfailed~ IOException";
        } catch (InterruptedException e) {
            return result + "\nfailed~ InterruptedException";
        } catch (Throwable e) {
            // Any other error returns only the starting label, with no failure note.
            return result;
        }
    }

    /**
     * Same flow as ping, but it runs the ping6 command, and on a non-zero exit it also appends the
     * failure text to the log itself before returning it.
     */
    public String ping6(String ip, String option, boolean simpleMode) {
        Process process = null;
        getApplicationContext().getFilesDir().getAbsolutePath();
        String result = "ping v6 " + ip;
        try {
            if (option.equals("")) {
                option = " -c 5 -w 100 ";
            }
            String command = "ping6 " + option + " " + ip;
            process = Runtime.getRuntime().exec(command);

            InputStream inputStream = process.getInputStream();

            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuffer buf = new StringBuffer();
            String str = null;
            try {
                while ((str = reader.readLine()) != null) {
                    buf.append(str + "\n");
                    final String a = str;
                    if (pingfilter(a)) {
                        if (!simpleMode)
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    outputView.setText(outputView.getText().toString() + "\n" + a);
                                }
                            });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                outputView.setText(outputView.getText().toString() + "\n" + a);
                            }
                        });
                    }
                }
            } catch (IOException e) {
                result += "\nfailed~ IOException";
                return result;
            }
            result = buf.toString();
            if (process.waitFor() == 0) {
                return result + "\nsuccessful~";
            }
            result += "\nfailed~ cannot reach the IP address, If is Android 9  Ping v6 Error!";
            outputView.setText(outputView.getText().toString() + "\n" + result);
            return result;
        } catch (IOException e1) {
            return result + "\nfailed~ IOException";
        } catch (InterruptedException e) {
            return result + "\nfailed~ InterruptedException";
        } catch (Throwable e) {
            return result;
        }
    }



    public void share_click(View v){
        String content = outputView.getText().toString();
        // An empty log shows a toast and opens no share sheet.
        if (!content.isEmpty()) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Netcheck Result Share");
            sendIntent.putExtra(Intent.EXTRA_TEXT, content);
            // The text goes out as plain text through a chooser titled with the activity title, so
            // the user picks the app that receives it.
            sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(Intent.createChooser(sendIntent, getTitle()));
        } else {
            Toast.makeText(this, "无数据，请先执行后再分享或检测数据格式！", Toast.LENGTH_LONG).show();
        }
    }

}
