/*
 * Runs a music player around a WebView showing the VK mobile audio page. Injected JavaScript gives
 * every audio item a click handler that sends its title and element id back through the Android
 * bridge, and onLoadResource catches the .mp3 request that follows the click. That URL is then
 * streamed by the shared MediaPlayer, offered in a play or save dialog, or saved by
 * DownloadFileFromURL into the VKmusic folder; which of these happens depends on the loading,
 * autoclick, cacheall and downloadall flags, which all these paths read and reset. A second list
 * shows the saved files, newest first. A 300 ms Handler loop moves the seek bar and, near the end
 * of a track, starts the next saved file or the page element after nextM.
 */
package com.soldarix.vkmusicdownloader;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

public class MainActivity extends AppCompatActivity{
    /**
     * UI timer runnable. It is started once on a plain thread and then keeps itself going by
     * reposting to mHandler every 300 ms.
     */
    Thread t;
    /**
     * Created during activity construction, so it posts to the main thread's looper.
     */
    private Handler mHandler = new Handler();
    Button btn,btnShowProgress,playbtn, nextbtn, prevbtn;
    SeekBar mSeekBar;
    WebView web;
    private ProgressDialog pDialog;
    /**
     * Dialog id passed to showDialog and matched in onCreateDialog.
     */
    public static final int progress_bar_type = 0;
    DownloadFileFromURL dwnltst;
    public View row;
    private final int PERMISSION_REQUEST_CODE = 1;
    Activity act = this;
    /**
     * Title of the current track. It starts as the text null, is set by showToast from the page
     * while loading is true, is sanitized in place before it becomes a file name, and is set back
     * to null after a single download finishes.
     */
    String musicfilename = "null";
    String musicdir = Environment.getExternalStorageDirectory() + File.separator + "VKmusic";
    File musucfile;
    /**
     * loading is true when no download is running. Download paths set it false, and onPostExecute
     * or onCancelled set it back; while it is false, showToast keeps the current title. offline is
     * true while the saved-files list is shown, which switches next and previous to list indexes.
     */
    boolean loading = true, offline = false;
    MediaPlayer mp = new MediaPlayer();
    /**
     * lengthm holds the current track's duration in ms and is zeroed once the end is detected, so
     * the timer advances only once per track. filestart is the index of the current saved file,
     * and the list highlights that row.
     */
    int lengthm=0, fileind=0, filestart=0;
    ListView downlfiles;
    private  static int filesave=0;
    /**
     * Saved files in the same newest-first order the list shows, so list positions index straight
     * into it.
     */
    File[] offfiles;
    /**
     * nextM is the DOM id of the last clicked audio item, which next, previous and bulk download
     * look up on the page. oldbrwsr is a script prefix that defines nextElementSibling and
     * previousElementSibling on Element from nextSibling and previousSibling, looking at most one
     * node past a non-element sibling.
     */
    String nextM, oldbrwsr = "Object.defineProperty( Element.prototype, \"nextElementSibling\", {get: function() {return this.nextSibling ? this.nextSibling.nodeType === 1 ? this.nextSibling : this.nextSibling.nextSibling : null;}}); Object.defineProperty( Element.prototype, \"previousElementSibling\", {get: function() {return this.previousSibling ? this.previousSibling.nodeType === 1 ? this.previousSibling : this.previousSibling.previousSibling : null;}});";
    /**
     * Sibling property the injected click handler uses to pass a click on an empty audio item on
     * to a neighbour. The next and previous buttons set it, and it takes effect in scripts
     * injected after that.
     */
    String nextdiv = "nextElementSibling";
    String delfile = "null";
    /**
     * With autoplay false, a finished download is saved but not played. autoclick marks the next
     * caught mp3 as coming from a programmatic click. downloadall walks the page saving each item.
     * cacheall saves every played track before playing it. offrandom picks a random saved file
     * next.
     */
    boolean autoplay = true,autoclick = false, downloadall = false,cacheall = true, offrandom = false;
    /**
     * Script that appends a style block after the footer menu element. It highlights the current
     * item and hides several per-item parts; it is injected again when a page finishes and after
     * an mp3 is caught.
     */
    String pagestyles = "document.getElementById('footer_menu').outerHTML = document.getElementById('footer_menu').outerHTML+'<style>.pcont{overflow-x:hidden;} .ai_current{ background:#3F51B5 !important; } .ai_current .ai_title{ color:#fff !important; } .audio_item{margin:0px !important;padding:5px 10px !important;} .i_play::after,.ai_dur,.ai_controls{display:none !important;} .ai_artist{display:block !important;} </style>';";

    /**
     * Reads the stored preferences each time the menu is built, so the cacheall and offrandom
     * fields and the check marks match the saved values; both default to false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        SharedPreferences mPrefs =getSharedPreferences("set",0);
        cacheall = mPrefs.getBoolean("cacheall",false);
        menu.findItem(R.id.cache).setChecked(cacheall);
        boolean random = mPrefs.getBoolean("random",false);
        offrandom = random;
        menu.findItem(R.id.rand).setChecked(random);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem mItem) {
        switch (mItem.getItemId()) {
            case R.id.about:
                viewAbout();
                return true;
            // Starts a bulk download by clicking the first item of the first audio block. With
            // downloadall and autoclick set, onLoadResource saves each caught file and
            // onPostExecute clicks the next one, until showToast receives loadallfiles.
            case R.id.downloadall:
                downloadall= true;
                autoclick = true;
                web.loadUrl("javascript: ( function(){document.getElementsByClassName('audios_block')[0].getElementsByClassName(\"audio_item\")[0].click();})()");
                return true;
            case R.id.cache:
                // Checkable menu items do not toggle on their own, so the check is flipped here,
                // then stored and copied to the field.
                mItem.setChecked(!mItem.isChecked());
                SharedPreferences mPrefs =getSharedPreferences("set",0);
                SharedPreferences.Editor ed = mPrefs.edit();
                ed.putBoolean("cacheall", mItem.isChecked());
                cacheall = mItem.isChecked();
                ed.commit();
                return true;
            case R.id.rand:
                mItem.setChecked(!mItem.isChecked());
                mPrefs =getSharedPreferences("set",0);
                ed = mPrefs.edit();
                ed.putBoolean("random", mItem.isChecked());
                offrandom = mItem.isChecked();
                ed.commit();
                return true;
            default:
                return super.onOptionsItemSelected(mItem);
        }
    }

    /**
     * Shows a non-cancelable info dialog that only its Close button dismisses.
     */
    public void viewAbout (){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("VK Music Downloader")
                .setMessage("Версия: 0.86b\n\nАвтор: Иван Петров\nE-mail: author@example.com\nNickName: AUTHOR_NICK\n\nПоддержать проект:\nWebMoney: R000000000000")
                .setIcon(R.mipmap.ic_launcher)
                .setCancelable(false)
                .setNegativeButton("Закрыть",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Toggles between the web page and the saved-files list. Each time the list opens, the folder
     * is read again and a new adapter is built, which deleteMusic relies on to refresh the list.
     */
    private View.OnClickListener mCorkyListener = new View.OnClickListener() {
        public void onClick (View v){
            downlfiles = (ListView) findViewById(R.id.list1);
            File folder = new File(Environment.getExternalStorageDirectory() + File.separator + "VKmusic");
            if (!folder.exists()) {
                folder.mkdir();
            }

            //выводим в виде списка
            File dir1 = new File(musicdir);
            File[] files = dir1.listFiles();
            // Sorts newest first by modification time. The adapter, both click listeners and
            // offfiles share this order, so a position maps straight to a file.
            Arrays.sort(files, new Comparator()
            {
                public int compare(Object o1, Object o2) {

                    if (((File)o1).lastModified() > ((File)o2).lastModified()) {
                        return -1;
                    } else if (((File)o1).lastModified() < ((File)o2).lastModified()) {
                        return 1;
                    } else {
                        return 0;
                    }
                }

            });
            offfiles = files;
            List<String> array_list = new ArrayList<String>();

            // Each row's main text is the title from getMusicName; the author line is filled per
            // row in getView.
            for(int i = 0; i<files.length; i++) {
                array_list.add(getMusicName(files[i].getName()));
            }
            final ArrayAdapter arrayAdapter =
                    new ArrayAdapter<String>(act, android.R.layout.simple_list_item_2, android.R.id.text1, array_list){
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            View view =super.getView(position, convertView, parent);
                            // Only the row at filestart gets the highlight. Views are recycled, so
                            // every row sets its background, colors and author text each time it
                            // is bound.
                            if(filestart!=position)
                            {
                                view.setBackgroundColor(Color.TRANSPARENT);
                                ((TextView) view.findViewById(android.R.id.text1)).setTextColor(Color.BLACK);
                                TextView textView = (TextView) view
                                        .findViewById(android.R.id.text2);
                                textView.setTextColor(Color.GRAY);
                                textView.setText(getMusicAuthor(files[position].getName()));
                            }
                            else
                            {
                                view.setBackgroundColor(Color.parseColor("#3F51B5"));
                                ((TextView) view.findViewById(android.R.id.text1)).setTextColor(Color.WHITE);
                                TextView textView = (TextView) view
                                        .findViewById(android.R.id.text2);
                                textView.setTextColor(Color.GRAY);
                                textView.setText(getMusicAuthor(files[position].getName()));
                            }
                            return view;
                        }
            };
            // The adapter is attached only when the list becomes visible; hiding the list just
            // switches back to online mode.
            if (downlfiles.getVisibility() != View.VISIBLE) {
                btn.setText("Онлайн");
                offline = true;
                downlfiles.setAdapter(arrayAdapter);
                downlfiles.setVisibility(View.VISIBLE);
            } else {
                downlfiles.setVisibility(View.INVISIBLE);
                btn.setText("Сохранённые");
                offline = false;
            }

            // Tapping a row plays that file and moves filestart to it; notifyDataSetChanged then
            // redraws the rows so the highlight follows. musicfilename takes the shown title, not
            // the raw file name.
            downlfiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v,
                                        int position, long id) {
                    Object selfilename = downlfiles.getItemAtPosition(position);
                    musicfilename = selfilename.toString();
                    audioPlayer(musicdir + "/" + files[position].getName());
                    filestart = position;
                    arrayAdapter.notifyDataSetChanged();
                }

            });
            downlfiles.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // The row that is playing cannot be long-pressed, so the current file is never
                    // offered for deletion.
                    if(position!=filestart)
                    {
                        downlfiles.getItemAtPosition(position);
                        optiondialog(files[position].getName(),musicdir + "/" + files[position].getName(),position);
                    }
                    return true;
                }
            });
        }

    };
    /**
     * Shows a menu with one entry, which hands the file to deleteMusic for confirmation. pos is
     * passed through so filestart can be kept pointing at the right file.
     */
    public void optiondialog (String name, String patch, int pos){
        int ppos = pos;
        String ppatch = patch;
        String nname = name;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        CharSequence items[] = new CharSequence[]{"Удалить"};
        builder.setTitle("Опции")
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        if (item == 0) {
                            deleteMusic(nname,ppatch,ppos);
                        }
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Lets the user play or save a caught mp3 URL. Play with cacheall on saves first and plays
     * from disk afterwards; otherwise it streams the URL. Save turns autoplay off so onPostExecute
     * only stores the file, and onPostExecute turns it back on.
     */
    public void playOptions (String dwnlurl){
        String ndwnlurl = dwnlurl;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        CharSequence items[] = new CharSequence[]{"Воспроизвести","Скачать"};
        builder.setTitle("Опции")
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        if (item == 0) {
                            if (cacheall)
                            {
                                loading = false;
                                dwnltst = (DownloadFileFromURL) new DownloadFileFromURL().execute(ndwnlurl);
                            }
                            else
                            {
                                audioPlayer(ndwnlurl);
                            }
                        }
                        if (item == 1) {
                            loading = false;
                            autoplay = false;
                            dwnltst = (DownloadFileFromURL) new DownloadFileFromURL().execute(ndwnlurl);
                        }
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void deleteMusic(String name,String patch, int pos){
        int ppos = pos;
        String ppatch = patch;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Подтверждение")
                .setMessage("Вы действительно хотите удалить "+name+" ?")
                .setCancelable(false)
                .setPositiveButton("Да",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                File file = new File(ppatch);
                                boolean deleted = file.delete();
                                if (deleted) {
                                    // Removing a row above the playing one shifts the playing row
                                    // up, so filestart is lowered to match; for example, with
                                    // filestart 3, deleting row 1 leaves the playing file at index
                                    // 2.
                                    if(ppos<filestart)
                                    {
                                        filestart--;
                                    }
                                    // The list is visible here, so the first click hides it and
                                    // the second reopens it, which reads the folder again without
                                    // the deleted file.
                                    btn.performClick();
                                    btn.performClick();
                                    Toast.makeText(act,"Удалено", Toast.LENGTH_SHORT ).show();
                                }

                            }
                        })
                .setNegativeButton("Нет", null);
        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Returns the part of a saved name before the first hyphen, with underscores turned into
     * spaces; a name that starts with a hyphen is cut at the next hyphen instead, keeping the
     * leading one. For example, Song_Name-Artist.mp3 gives Song Name. The name needs that hyphen,
     * since indexOf returns -1 without it and substring then throws.
     */
    public String getMusicName(String name){
        String outputString;
        if (name.indexOf("-")==0)
        {
            outputString = name.substring(0, name.indexOf("-",1));
        }
        else
        {
            outputString = name.substring(0, name.indexOf("-"));
        }

        outputString = outputString.replaceAll("_"," ");
        return outputString;
    }
    /**
     * Returns the text from the first hyphen onward, with underscores made spaces and every hyphen
     * removed. The pattern .mp3 is a regex, so any character followed by mp3 is removed. For
     * example, Song_Name-Some_Artist.mp3 gives Some Artist.
     */
    public String getMusicAuthor(String name){
        String outputString = name.substring(name.indexOf("-"));
        outputString = outputString.replaceAll("_"," ");
        outputString = outputString.replaceAll("-","");
        outputString = outputString.replaceAll(".mp3","");
        return outputString;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is fixed, so the activity is not recreated on rotation and the player, the
        // WebView and the download task are kept.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main);
        // Loads cacheall at start-up, before any caught mp3 reads it; the menu reads it again
        // later.
        SharedPreferences mPrefs =getSharedPreferences("set",0);
        cacheall = mPrefs.getBoolean("cacheall",false);
        // pause playback on incoming or active calls
        PhoneStateListener phoneStateListener = new PhoneStateListener() {
            // Pauses the shared player while the phone rings or a call is active, and sets the
            // same glyph playPause shows after pausing. Nothing resumes playback when the call
            // ends.
            public void onCallStateChanged(int state, String incomingNumber) {
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    if (mp != null) {
                        if (mp.isPlaying()) {
                            mp.pause();
                            playbtn.setText("\ue071");
                        }
                    }
                } else if(state == TelephonyManager.CALL_STATE_IDLE) {
                    //Not in call
                } else if(state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    //A call is dialing, active or on hold
                    if (mp != null) {
                        if (mp.isPlaying()) {
                            mp.pause();
                            playbtn.setText("\ue071");
                        }
                    }
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        };
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if(mgr != null) {
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        //UITIMER
        t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each tick puts the position in seconds on the seek bar. When lengthm is set and
                // the position is within 300 ms of the duration, lengthm is zeroed so this fires
                // once per track, and the next track is started.
                try {
                    if(mp!=null){
                        int mCurrentPosition = mp.getCurrentPosition() / 1000;
                        mSeekBar.setProgress(mCurrentPosition);
                        if((lengthm>0)&&(mp.getCurrentPosition()>=(mp.getDuration()-300))) {
                            lengthm=0;
                            if (offline) {
                                // Offline advance wraps from the last file to 0; with 5 files,
                                // index 4 goes to 0. Random mode then replaces the index with any
                                // index, which can be the current one again.
                                if (filestart < offfiles.length-1) {
                                    filestart++;
                                } else {
                                    filestart = 0;
                                }
                                if (offrandom) {
                                    Random rand = new Random();
                                    filestart = rand.nextInt(downlfiles.getAdapter().getCount());
                                }
                                musicfilename = offfiles[filestart].getName();
                                // performItemClick runs the list's click listener, which plays the
                                // file and moves the highlight.
                                downlfiles.performItemClick(downlfiles, filestart, downlfiles.getItemIdAtPosition(filestart));
                            }
                            else
                            {
                                // Online mode clicks the page element after the last one played.
                                // Its injected handler reports the new track, and onLoadResource
                                // then plays it.
                                if(nextM!=null)
                                {
                                    autoclick = true;
                                    web.loadUrl("javascript: ( function(){ " + oldbrwsr + " document.getElementById(" + jsString(nextM) + ").nextElementSibling.click();})()");
                                }

                            }
                        }
                    }

                    // Reposting from inside run keeps the loop alive. An exception thrown before
                    // this line skips the repost, so the timer stops.
                    mHandler.postDelayed(this, 300);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        //ENDUItimer
        mSeekBar = (SeekBar) findViewById(R.id.seekBar);
        mSeekBar.setProgress(0);
        // mSeekBar must be assigned before this, because the timer's first tick uses it.
        t.start();
        playbtn = (Button) findViewById(R.id.play);
        // The buttons use an icon font, so the text set on them elsewhere is a glyph code.
        playbtn.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/simplelineicons.ttf"));
        playbtn.setOnClickListener(playbtnclick);
        nextbtn = (Button) findViewById(R.id.playNext);
        nextbtn.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/simplelineicons.ttf"));
        nextbtn.setOnClickListener(playNext);
        prevbtn = (Button) findViewById(R.id.playPrev);
        prevbtn.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/simplelineicons.ttf"));
        prevbtn.setOnClickListener(playPrev);
        btn = (Button) findViewById(R.id.button);
        btn.setOnClickListener(mCorkyListener);

        web = (WebView) findViewById(R.id.web);
        web.getSettings().setDomStorageEnabled(true);

        web.getSettings().setJavaScriptEnabled(true);
        // Exposes WebAppInterface to page scripts as window.Android, which the injected click
        // handlers call.
        web.addJavascriptInterface(new WebAppInterface(this), "Android");
        web.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.d("WebView","your current url when webpage loading.." + url);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                // Injects the style block once a page finishes loading.
                web.loadUrl("javascript: ( function(){ "+pagestyles+" })()");
                super.onPageFinished(view, url);

            }

            // Returning false keeps every navigation inside this WebView.
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
                return false;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                // On every resource load, runs a script over all audio blocks. Empty items are
                // removed. Every item gets a click listener that scrolls it into view and passes
                // title-artist and its element id to showToast; a click on an empty item is passed
                // on to the sibling named by nextdiv.
                web.loadUrl("javascript: ( function(){ "+oldbrwsr+"  for(j=0; j<document.getElementsByClassName('audios_block').length;j++){if(document.getElementsByClassName('audios_block')[j].getElementsByClassName('audio_item')){elemle=document.getElementsByClassName('audios_block')[j].getElementsByClassName('audio_item').length; for(i=0;i<elemle;i++){if(document.getElementsByClassName('audios_block')[j].getElementsByClassName('audio_item')[i].innerHTML.length==0){document.getElementsByClassName('audios_block')[j].getElementsByClassName('audio_item')[i].remove(); elemle--;} document.getElementsByClassName('audios_block')[j].getElementsByClassName('audio_item')[i].addEventListener('click', function(){if(this.innerHTML.length>0){window.scrollTo(0,this.offsetTop-this.clientHeight*3); Android.showToast(this.getElementsByClassName('ai_body')[0].getElementsByClassName('ai_label')[0].getElementsByClassName('ai_title')[0].innerText+'-'+this.getElementsByClassName('ai_body')[0].getElementsByClassName('ai_label')[0].getElementsByClassName('ai_artist')[0].innerText, this.id)}else{this."+ nextdiv +".click()}}, false);}}}})()");
                if (isCheckPermission()) {
                    // The mp3 request the page makes after an item click is recognised here by its
                    // URL. The page's own loading is stopped so that this code handles the file.
                    if (url.indexOf(".mp3?extra") != -1) {

                        web.loadUrl("javascript: ( function(){ "+pagestyles+" })()");
                        web.stopLoading();
                        // loading is false while a download runs, so a new track is refused with a
                        // message until it ends.
                        if (loading) {

                            // Characters other than Latin or Cyrillic letters, digits, dot and
                            // hyphen become underscores, and the name is cut to 100 characters;
                            // for example, Song Name-Artist becomes Song_Name-Artist. The download
                            // task applies the same pattern again, which changes nothing.
                            musicfilename = musicfilename.replaceAll("[^a-zA-Zа-яА-Я0-9.-]", "_");
                            if (musicfilename.length()>100) {musicfilename = musicfilename.substring(0,100);}
                            musucfile = new File(musicdir+"/"+musicfilename.replaceAll(" ","_")+".mp3");
                            if(!musucfile.exists())
                            {
                                // A programmatic click either saves the file (cacheall or
                                // downloadall) or streams it straight away. A user click with
                                // cacheall off gets the play or save dialog.
                                if(autoclick)
                                {
                                    if(cacheall || downloadall)
                                    {
                                        loading = false;
                                        dwnltst = (DownloadFileFromURL) new DownloadFileFromURL().execute(url);
                                    }
                                    else
                                    {
                                        audioPlayer(url);
                                    }
                                }
                                else
                                {
                                    if(!cacheall){playOptions(url);}else{
                                        loading = false;
                                        dwnltst = (DownloadFileFromURL) new DownloadFileFromURL().execute(url);
                                    }
                                }

                                super.onLoadResource(view, url);

                            }
                            else
                            {
                                // The file is already saved. During a bulk run this skips to the
                                // next item, or sends loadallfiles to showToast when there is
                                // none. Otherwise the saved copy is played.
                                if(downloadall)
                                {
                                    autoclick = true;
                                    web.loadUrl("javascript: ( function(){ " + oldbrwsr + " if(document.getElementById(" + jsString(nextM) + ").nextElementSibling){document.getElementById(" + jsString(nextM) + ").nextElementSibling.click();}else{Android.showToast(\"\", \"loadallfiles\");}})()");

                                }
                                else
                                {
                                    Toast.makeText(act,"Этот файл уже загружен", Toast.LENGTH_SHORT ).show();
                                    audioPlayer(musicdir + "/" + musicfilename + ".mp3");
                                }
                            }
                        }
                        else
                        {
                            Toast.makeText(act,"Дождитесь загрузки предыдущего файла", Toast.LENGTH_SHORT ).show();
                        }
                    }
                } else {
                    // While any needed permission is missing, each resource load asks for them
                    // again.
                    requestMultiplePermissions();
                }
            }
        });
        web.loadUrl("https://m.vk.com/audio");

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                                @Override
                                                public void onStopTrackingTouch(SeekBar seekBar) {
                                                }

                                                @Override
                                                public void onStartTrackingTouch(SeekBar seekBar) {
                                                }

                                                // Only user drags seek. Progress is in seconds, so
                                                // it is scaled to ms. Setting lengthm again turns
                                                // end-of-track detection back on after it has fired.
                                                @Override
                                                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                                    if(mp != null) {
                                                        if ( fromUser ) {
                                                            mp.seekTo( progress * 1000);
                                                            lengthm = mp.getDuration();
                                                        }
                                                    }
                                                }
                                            }
        );

    }
    /**
     * Saves a URL into VKmusic while a progress dialog shows the percentage. The file name is read
     * from musicfilename when used, not passed in, so showToast leaves that field alone while
     * loading is false.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {
        @Override
        protected void onCancelled() {
            loading = true;
            File folder = new File(Environment.getExternalStorageDirectory() + File.separator + "VKmusic");
            File file = new File( folder +"/"+ musicfilename.replaceAll("[^a-zA-Zа-яА-Я0-9.-]", "_") +".mp3");
            boolean deleted = file.delete();
            super.onCancelled();
        }

        /**
         * Before starting background thread
         * Show Progress Bar Dialog
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The activity keeps managed dialogs, so onCreateDialog builds this dialog on the
            // first call, and later calls show the kept one.
            showDialog(progress_bar_type);
        }

        /**
         * Downloading file in background thread
         * */
        @Override
        protected String doInBackground(String... f_url) {
            int count;
            try {
                // The content length comes from this connection, while the bytes are read through
                // url.openStream, which opens a second one.
                URL url = new URL(f_url[0]);
                URLConnection conection = url.openConnection();
                conection.connect();
                int lenghtOfFile = conection.getContentLength();

                InputStream input = new BufferedInputStream(url.openStream(), 8192);

                File folder = new File(Environment.getExternalStorageDirectory() + File.separator + "VKmusic");
                if (!folder.exists()) {
                    folder.mkdir();
                }

                // Same sanitizing pattern as onLoadResource, so the written path matches the one
                // played in onPostExecute and deleted in onCancelled.
                OutputStream output = new FileOutputStream(folder +"/"+ musicfilename.replaceAll("[^a-zA-Zа-яА-Я0-9.-]", "_") +".mp3");

                byte data[] = new byte[1024];

                long total = 0;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // Percent is total*100/length in long arithmetic; 512000 of 2048000 bytes
                    // gives 25. If the server sends no length, getContentLength returns -1 and the
                    // value goes negative.
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();
            } catch (Exception e) {
                Log.e("Error: ", e.getMessage());
            }
            return null;
        }
        /**
         * Runs on the UI thread with the percent string published from doInBackground.
         */
        protected void onProgressUpdate(String... progress) {
            pDialog.setProgress(Integer.parseInt(progress[0]));
        }
        @Override
        protected void onPostExecute(String file_url) {
            pDialog.setProgress(0);
            pDialog.cancel();
            if(!downloadall) {
                if(autoplay){audioPlayer(musicdir + "/" + musicfilename + ".mp3");}autoplay=true;
				Toast.makeText(act,"Загружено в папку VKmusic", Toast.LENGTH_LONG ).show();
                musicfilename = "null";
            }
            else
            {
                autoclick = true;
                web.loadUrl("javascript: ( function(){ " + oldbrwsr + " if(document.getElementById(" + jsString(nextM) + ").nextElementSibling){document.getElementById(" + jsString(nextM) + ").nextElementSibling.click();}else{Android.showToast(\"\", \"loadallfiles\");}})()");
            }
            loading = true;
        }
    }

    public class WebAppInterface {
        Context mContext;

		/** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        /**
         * Called from page JavaScript through the bridge, on a WebView thread rather than the UI
         * thread.
         */
        @JavascriptInterface
        public void showToast(String toast, String elID) {
            // While no download runs, this records the clicked title and element id; during a
            // download they are kept, so the file being saved keeps its name.
            if(loading) {musicfilename = toast;nextM=elID;}
            // The id loadallfiles is a marker sent when a bulk run reaches the last item; it
            // clears the bulk flags and reports completion.
            if(elID.equals("loadallfiles")){autoplay = true;autoclick = false; downloadall = false;Toast.makeText(act,"Все файлы загружены в папку VKmusic", Toast.LENGTH_LONG ).show();}
        }
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case progress_bar_type: // we set this to 0
                pDialog = new ProgressDialog(this);
                pDialog.setMessage("Файл загружается, пожалуйста подождите...");
                pDialog.setIndeterminate(false);
                pDialog.setMax(100);
                pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pDialog.setCancelable(true);
                // Stop ends any bulk run and cancels the running task, whose onCancelled then
                // deletes the partial file.
                pDialog.setButton("Остановить", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        autoplay = true;
                        autoclick = false;
                        downloadall = false;
                        dwnltst.cancel(true);
                        pDialog.cancel();
                    }
                });
                pDialog.show();
                return pDialog;

            default:
                return null;
        }
    }

    /**
     * Plays a local path or a URL on the calling thread: reset, set source, prepare and start run
     * in order, so a network URL blocks until it is prepared. Errors are only printed, and the
     * seek bar and lengthm then take whatever duration the player reports. autoclick is cleared so
     * the next caught mp3 counts as a user click.
     */
    public void audioPlayer(String fileName){
        //set up MediaPlayer
        //Интерфейс
        autoclick = false;
        // The title comes from musicfilename, with underscores shown as spaces.
        setTitle("VK Music - "+musicfilename.replaceAll("_"," "));
        mSeekBar.setProgress(0);
        playbtn.setText("\ue072");
        // reset returns the player to idle, which setDataSource requires even after a previous
        // track.
        mp.reset();
        try {
            mp.setDataSource(fileName);
            mp.prepare();
            mp.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The maximum is in seconds to match the timer's progress; 215000 ms gives 215.
        mSeekBar.setMax( mp.getDuration() / 1000);
        lengthm= mp.getDuration();
    }
    private View.OnClickListener playbtnclick = new View.OnClickListener() {
        public void onClick (View v) {
            playPause();
        }
    };
    /**
     * Moves forward: in offline mode by list index with wrap-around and optional random choice,
     * online by clicking the page element after nextM.
     */
    private View.OnClickListener playNext = new View.OnClickListener() {
        public void onClick (View v) {
            // Set first, so empty items are skipped in the direction of travel in scripts injected
            // from now on.
            nextdiv="nextSibling";
            if (offline) {
                if (filestart < offfiles.length-1) {
                    filestart++;
                } else {
                    filestart = 0;
                }
                if (offrandom) {
                    Random rand = new Random();
                    filestart = rand.nextInt(downlfiles.getAdapter().getCount());
                }
                // The list's click listener sets musicfilename to the shown title and plays; the
                // raw file name then replaces that title.
                downlfiles.performItemClick(downlfiles, filestart, downlfiles.getItemIdAtPosition(filestart));
                musicfilename = offfiles[filestart].getName();
            }
            else
            {
                if(nextM!=null)
                {
                    autoclick = true;
                    web.loadUrl("javascript: ( function(){ " + oldbrwsr + " document.getElementById(" + jsString(nextM) + ").nextElementSibling.click();})()");
                }

            }

        }
    };
    /**
     * Moves back. In offline mode it stops at index 0 instead of wrapping, and random mode is not
     * used.
     */
    private View.OnClickListener playPrev = new View.OnClickListener() {
        public void onClick (View v) {
            nextdiv="previousSibling";
            if (offline) {
                // Any index from 1 to the last steps down by one; index 0 stays at 0.
                if (filestart <= offfiles.length-1 && filestart > 0) {
                    filestart--;
                } else {
                    filestart = 0;
                }
                downlfiles.performItemClick(downlfiles, filestart, downlfiles.getItemIdAtPosition(filestart));
                musicfilename = offfiles[filestart].getName();
            }
            else
            {
                if(nextM!=null)
                {
                    autoclick = true;
                    web.loadUrl("javascript: ( function(){ " + oldbrwsr + " document.getElementById(" + jsString(nextM) + ").previousElementSibling.click();})()");
                }

            }

        }
    };
    /**
     * Toggles the shared player and swaps the button glyph to match.
     */
    public void playPause() {
        if (mp.isPlaying()) {
            mp.pause();
            playbtn.setText("\ue071");
        }
        else {
            mp.start();
            playbtn.setText("\ue072");
        }
    }

    private static String jsString(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : String.valueOf(s).toCharArray()) {
            if (Character.isLetterOrDigit(c) || c == '_' || c == '-') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.append('"').toString();
    }

    /**
     * Asks for storage and phone-state access under PERMISSION_REQUEST_CODE; onLoadResource checks
     * the state again on its next call.
     */
    public void requestMultiplePermissions() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE,}, PERMISSION_REQUEST_CODE);
    }

    /**
     * Returns true only when read or write storage is granted and phone state is granted;
     * otherwise it returns false.
     */
    private boolean isCheckPermission() {
        // Возвращает true, если дан доступ к хранилищу и к состоянию телефона
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            // Запрашивает разрешение для обоих доступов
            if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, PERMISSION_REQUEST_CODE);
                return false;
            } else {
                return false;
            }
        }
    }

    /**
     * Back first walks the WebView's history. Only when there is none does it stop playback and
     * leave the activity.
     */
    @Override
    public void onBackPressed() {
        if (web.canGoBack()) {
            web.goBack();
        } else {
            if (mp.isPlaying()) {
                mp.stop();
            }
            super.onBackPressed();

		}
	}
}
