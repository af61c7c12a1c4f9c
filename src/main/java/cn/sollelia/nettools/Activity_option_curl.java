/*
 * Times an HTTP request to a typed URL by running a curl binary as a child process and spreading
 * curl's comma-separated output fields over the result views. In onCreate, the start button runs
 * curl_cmd on a worker thread and hands the line back to the UI thread. The QR button asks for
 * camera permission and starts a scanner, whose result fills the URL box via onActivityResult.
 * setupHistoryInput feeds a dropdown from a ":-P"-separated string in the "recent_history"
 * preferences, and deleting a suggestion rewrites that string through saveHistory. The progress
 * bar is shown before the worker starts and hidden only in the UI-thread callback.
 */
package cn.sollelia.nettools;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.acker.simplezxing.activity.CaptureActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ui.ViewHelper;

public class Activity_option_curl extends AppCompatActivity {
    /**
     * Height of one dropdown row, read from the adapter in setupHistoryInput and multiplied by the
     * visible row count to size the dropdown.
     */
    private static int itemHeight;
    /**
     * Row count last applied to the dropdown height; starting at -1 means the first filter result
     * of zero or more rows always sets a height.
     */
    private int appliedRows = -1;
    /**
     * Latest filter result count, clamped to at most 5 by the filter listener.
     */
    private static int filterCount = -1;
    public static final String TAG = "AD-BannerActivity";
    String option;
    TextView titleTv;
    Button beginBtn, clearBtn;
    String channel;
    private ProgressBar bar;
    EditText edit;
    TextView showResult;
    private AutoCompleteTextView input;
    private AutoCompleteTextView urlInputAuto;
    private AutoCompleteAdapter adapter;
    Button qrCodeBtn;


    /**
     * Scales a rate by powers of 1024 and picks the matching unit; zero and negative input return
     * "0" before log10 is reached.
     */
    public static String readableFileSize(Double size) {
        if (size <= 0) {
            return "0";
        }
        final String[] units = new String[]{"Bps", "KBps", "MBps", "GBps", "TBps"};
        // The exponent is the whole-number part of log base 1024 of the size: 2048 gives 1 and
        // prints "2 KBps", while 500 gives 0 and prints "500 Bps".
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    @Override
    protected void onDestroy() {
        // Any exception from the superclass teardown is printed and swallowed, so it never
        // propagates out of onDestroy.
        try {
            super.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits the stored history string on ":-P" and keeps at most the first 50 entries; with
     * nothing stored, the result is the single entry "<empty>", which setupHistoryInput removes.
     */
    private String[] getHistory(String arrayName) {
        String history = getHistoryValue(arrayName);
        String[] historyArray;
        historyArray = history.split(":-P");
        int size = historyArray.length;
        // For example, 60 stored entries come back as entries 0 through 49, and later ones are
        // dropped from the suggestions.
        if (size > 50) {
            String[] limitedArray = new String[50];
            System.arraycopy(historyArray, 0, limitedArray, 0, 50);
            historyArray = limitedArray;
        }
        return historyArray;
    }

    private String getHistoryValue(String key) {
        SharedPreferences sharedPreferences = getSharedPreferences("recent_history", Context.MODE_PRIVATE);
        // "<empty>" is the sentinel returned when the key has never been saved.
        return sharedPreferences.getString(key, "<empty>");
    }

    private void setupHistoryInput() {
        urlInputAuto.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Suggestions come from the "history_custom" key; removing the sentinel leaves an empty
        // list when nothing was saved.
        ArrayList<String> historyTagList = new ArrayList<>();
        historyTagList.addAll(Arrays.asList(getHistory("history_custom")));
        historyTagList.remove("<empty>");
        adapter = new AutoCompleteAdapter(this, historyTagList);
        adapter.setDefaultMode(6);
        //支持预览
        adapter.setSupportPreview(true);
        //获取Item高度
        itemHeight = adapter.getSimpleItemHeight();
        //动态设置下拉视图显示数量
        adapter.setOnFilterResultsListener(new AutoCompleteAdapter.OnFilterResultsListener() {
            @Override
            public void onFilterResultsListener(int count) {
                // Caps the visible rows at five: 8 matches give filterCount 5, and with a row
                // height of 40 the dropdown gets height 200.
                filterCount = count;
                if (filterCount > 5) {
                    filterCount = 5;
                }
                // The dropdown height is reset only when the clamped row count changes, and a
                // count of 0 gives height 0.
                if (filterCount != appliedRows) {
                    appliedRows = filterCount;
                    urlInputAuto.setDropDownHeight(itemHeight * filterCount);
                }

            }
        });

        adapter.setOnSimpleItemDeletedListener(new AutoCompleteAdapter.OnSimpleItemDeletedListener() {
            @Override
            public void onSimpleItemDeletedListener(String tag) {
                String historyItemKey = "history_custom";
                String oldHistory = getHistoryValue(historyItemKey);
                // Removes the entry together with the ":-P" separator that getHistory splits on,
                // matching only the whole entry.
                String newHistory = (":-P" + oldHistory).replace(":-P" + tag + ":-P", ":-P").substring(3);
                // With stored "a:-Pb:-Pc" and tag "b", the prefixed ":-Pa:-Pb:-Pc" becomes
                // ":-Pa:-Pc", and substring(3) drops the added prefix, so "a:-Pc" is saved.
                saveHistory(historyItemKey, newHistory);
            }
        });


        //输入框添加适配器
        urlInputAuto.setAdapter(adapter);
        //输入1个字符后即有提示
        urlInputAuto.setThreshold(1);
    }

    /**
     * Stores the whole history string under the key in the same "recent_history" file that
     * getHistoryValue reads; apply commits asynchronously, so the method returns before the write
     * reaches disk.
     */
    private void saveHistory(String arrayName, String newHistory) {
        SharedPreferences sharedPreferences = getSharedPreferences("recent_history", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(arrayName, newHistory);
        editor.apply();
    }


    /**
     * Clears only the showResult text; the per-field result views filled after a run are not
     * touched here.
     */
    public void clean_button(View view) {
        showResult.setText("");
    }


    /**
     * Runs curl with the body discarded to /dev/null and returns the first line of its standard
     * output. The -w template turns that line into a comma-separated list: status code, six
     * timings, then download speed. If /system/bin/curl exists, curl is run by name; otherwise
     * AppUtils.varifyFile is called and the copy in the app's files directory is run.
     */
    public String curl_cmd(String url) {
        Process process = null;
        InputStream response = null;
        BufferedReader in = null;
        String line = "";
        String cmd_curl = "curl -o /dev/null -s -w  %{http_code},%{time_namelookup},%{time_connect},%{time_appconnect},%{time_pretransfer},%{time_starttransfer},%{time_total},%{speed_download}";

        try {
            if ((new File("/system/bin/curl")).exists()) {
                cmd_curl = "curl -o /dev/null -s -w  %{http_code},%{time_namelookup},%{time_connect},%{time_appconnect},%{time_pretransfer},%{time_starttransfer},%{time_total},%{speed_download}";
            } else {
                //拷贝程序到data目录
                Context targetContext = getApplicationContext();
                AppUtils.varifyFile(targetContext, "curl");
                String target_dir = targetContext.getFilesDir().getAbsolutePath();

                Pattern p = Pattern.compile("(https):\\/\\/([\\w.]+\\/?)\\S*");
                Matcher m = p.matcher(url);
                if (m.find()) {
                    cmd_curl = target_dir + "/curl -o /dev/null -k -s -w  %{http_code},%{time_namelookup},%{time_connect},%{time_appconnect},%{time_pretransfer},%{time_starttransfer},%{time_total},%{speed_download}";
                } else {
                    cmd_curl = target_dir + "/curl -o /dev/null -s -w  %{http_code},%{time_namelookup},%{time_connect},%{time_appconnect},%{time_pretransfer},%{time_starttransfer},%{time_total},%{speed_download}";
                }
            }

            // The template is split on whitespace into separate arguments, so the double space
            // disappears. The URL is passed after --url as one argument, with no shell involved.
            ArrayList<String> cmd = new ArrayList<>(Arrays.asList(cmd_curl.trim().split("\\s+")));
            cmd.add("--url");
            cmd.add(url.trim());
            process = Runtime.getRuntime().exec(cmd.toArray(new String[0]));
            // waitFor blocks the worker thread until curl exits, and the output is read only
            // afterwards.
            process.waitFor();
            response = process.getInputStream();

            in = new BufferedReader(new InputStreamReader(response));
            line = in.readLine();
        } catch (IOException e) {
            // On either exception the stack trace is printed and the method falls through to
            // return the line as it stands, still empty if the failure came before reading.
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            // The reader and the process are released on every path, including after an exception.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    System.out.println("关闭输入流失败:" + e);
                }
            }
            if (process != null) {
                process.destroy();
            }
        }
        System.out.println("curl2:" + line);
        return line;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null data intent throws inside this try, and the exception is printed and ignored.
        try {
            String result;
            result = data.getStringExtra("SCAN_RESULT");
            // Both scanner launches use request code 61680. OK and cancel results both copy the
            // SCAN_RESULT extra into the URL box, and a cancel also shows it in a toast.
            switch (requestCode) {
                //扫码请求
                case 61680:
                    switch (resultCode) {
                        case RESULT_OK:
                            input.setText(result);
                            break;
                        case RESULT_CANCELED:
                            input.setText(result);
                            Toast.makeText(Activity_option_curl.this, result, Toast.LENGTH_LONG).show();
                            break;
                        default:

                    }
                default:
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.option_with_input);

        Intent i = getIntent();
        option = i.getStringExtra("option");
        channel = AppUtils.getChannel(Activity_option_curl.this);

        Properties properties = new Properties();
        properties.setProperty("option", option);


        //设置点击事件
        clearBtn = findViewById(R.id.clear);
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clean_button(v);
            }
        });

        beginBtn = findViewById(R.id.ok);
        showResult = findViewById(R.id.result);
        urlInputAuto = findViewById(R.id.url);
        // input and urlInputAuto are the same R.id.url view, so scanning, history suggestions and
        // the start button all work on one box.
        input = findViewById(R.id.url);
        titleTv = findViewById(R.id.title);
        bar = findViewById(R.id.pg_ad);
        //隐藏分享键
        findViewById(R.id.share).setVisibility(View.GONE);

        View shareBtn = findViewById(R.id.share);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share_click(v);
            }
        });

        beginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startProgressBar();
                final String url = input.getText().toString();
                // curl runs on a worker thread so the screen stays responsive; the results are
                // shown and the progress bar hidden back on the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty URL skips curl entirely, and the UI callback then only hides
                        // the progress bar.
                        final String res = url.equals("") ? "" : curl_cmd(url);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!url.equals("")) {
                                    if (!res.equals("")) {
                                        // Fields map by index to the -w template in curl_cmd: 0 is
                                        // the status code, 1 name lookup, 2 connect, 3 TLS
                                        // handshake done, 4 pretransfer, 5 start transfer, 6 total
                                        // time and 7 download speed in bytes per second.
                                        String[] res_list = res.split(",");

                                        ViewHelper.getEndView(Activity_option_curl.this).settext(R.id.result_httpcode, res_list[0]);
                                        ViewHelper.getEndView(Activity_option_curl.this).settext(R.id.result_time_name, res_list[1]);
                                        ViewHelper.getEndView(Activity_option_curl.this).settext(R.id.result_time_connect, res_list[2]);
                                        ViewHelper.getEndView(Activity_option_curl.this).settext(R.id.result_time_conn, res_list[3]);
                                        ViewHelper.getEndView(Activity_option_curl.this).settext(R.id.result_time_pre, res_list[4]);
                                        ViewHelper.getEndView(Activity_option_curl.this).settext(R.id.result_time_first, res_list[5]);
                                        ViewHelper.getEndView(Activity_option_curl.this).settext(R.id.result_time_total, res_list[6]);
                                        // For example, a speed field of 1536 is formatted by
                                        // readableFileSize as "1.5 KBps".
                                        Double bytes = Double.parseDouble(res_list[7]);
                                        ViewHelper.getEndView(Activity_option_curl.this).settext(R.id.result_bytes, readableFileSize(bytes));
                                    } else {
                                        // An empty result shows an error message in the speed
                                        // field instead of values.
                                        ViewHelper.getEndView(Activity_option_curl.this).settext(R.id.result_bytes, "返回异常，请检查!");
                                    }

                                }
                                stopProgressBar();
                            }
                        });
                    }
                }).start();
            }
        });

        //设置点击事件
        View backBtn = findViewById(R.id.back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        edit = findViewById(R.id.urlinput);

        qrCodeBtn = findViewById(R.id.url_qrcode);
        qrCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //手动申请权限
                if (ContextCompat.checkSelfPermission(Activity_option_curl.this,
                        Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(Activity_option_curl.this,
                            new String[]{Manifest.permission.CAMERA},
                            4369);
                    return;
                }
                startActivityForResult(new Intent(Activity_option_curl.this,
                        CaptureActivity.class), 61680);
            }
        });
        //设置界面显示名称
        titleTv.setText(option);
        // History setup runs after urlInputAuto has been looked up, since it attaches the watcher
        // and adapter to that view.
        setupHistoryInput();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handles only the camera request 4369. If the first grant result is granted, it starts
        // the scanner with a settings bundle; otherwise it shows a toast, and an empty result
        // array also counts as denied.
        switch (requestCode) {
            //相机权限
            case 4369:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(Activity_option_curl.this, CaptureActivity.class);
                    Bundle bundle = new Bundle();
                    //是否播放扫描声音
                    bundle.putBoolean("NEED_BEEP", true);
                    //是否震动
                    bundle.putBoolean("NEED_VIBRATION", true);
                    bundle.putBoolean("NEED_EXPOSURE", false);
                    //设置闪光灯模式
                    bundle.putByte("FLASHLIGHT_MODE", (byte) 0);
                    //设置手机屏幕朝向
                    bundle.putByte("ORIENTATION_MODE", (byte) 2);
                    //是否全屏扫描
                    bundle.putBoolean("SCAN_AREA_FULL_SCREEN", true);
                    //是否显示扫描提示信息
                    bundle.putBoolean("KEY_NEED_SCAN_HINT_TEXT", true);
                    //把设置好的Bundle放入Intent
                    intent.putExtra("SETTING_BUNDLE", bundle);
                    // Uses the same request code as the direct launch, so onActivityResult treats
                    // both scanner results alike.
                    startActivityForResult(intent, 61680);
                } else {
                    Toast.makeText(Activity_option_curl.this, "你必须充许应用使用该权限，否则无法使用该功能！", Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }

    }

    //share button click
    public void share_click(View v) {
        // Shares the showResult text through a chooser titled with the activity title; with empty
        // text it shows only a toast.
        String shareText = showResult.getText().toString();

        if (!shareText.isEmpty()) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");

            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Netcheck Result Share");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent = Intent.createChooser(shareIntent, getTitle());
            startActivity(shareIntent);
        } else {
            Toast.makeText(Activity_option_curl.this, "无数据，请先执行后再分享或检测数据格式！", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Called on the UI thread before the worker starts; stopProgressBar, its pair, is posted back
     * from the worker through runOnUiThread.
     */
    public void startProgressBar() {
        bar.setVisibility(View.VISIBLE);
    }

    public void stopProgressBar() {
        bar.setVisibility(View.GONE);
    }
}
