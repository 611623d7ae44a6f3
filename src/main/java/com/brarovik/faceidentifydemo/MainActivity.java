/*
 * Runs a face registration and matching screen built on the camera preview. Each preview frame is
 * converted by facebase into showBit plus RGB and gray buffers, framed with a green box and shown
 * in imageView. A background loop feeds the same RGB buffer to the facedetect engine, which
 * locates a face and extracts a 128-float feature. The buttons either send that live feature,
 * Base64-encoded, or send a captured still image to the HTTP service at ipaddr, which detects,
 * extracts, stores and matches templates in group groupId. Worker threads report only through
 * handler messages, and the engine must be set up through initCbx before detectFace starts.
 */
package com.brarovik.faceidentifydemo;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sykean.SykeanFD;
import com.sykean.sykabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

import org.opencv.android.OpenCVLoader;

/**
 * The activity is its own click listener for every button and the checkbox, and its own
 * SurfaceHolder callback, so camera setup and teardown follow the preview surface's lifecycle.
 */
public class MainActivity extends AppCompatActivity  implements  View.OnClickListener ,SurfaceHolder.Callback{
    private  String TAG="FaceIdentifyDemo--MainActivity";
    private  String TAGTIME="TAGTIME";

    private Button registerBtn;        //注册
    private Button picRegisterBtn;     //图片注册
    private Button matchBtn;           //一比多
    private Button picMatchBtn;        //图片一比多
    private Button clearBtn;           //清除
    private TextView tipView1;         //识别人脸中/识别人脸OK
    private TextView tipView2;         //操作流程提示
    private TextView tipView3;         //方法时长提示

    private TextView usetime;
    private CheckBox initCbx;
    /**
     * Created in onCreate on the main thread, so its messages run on the UI thread; worker threads
     * change the tip views only by posting here.
     */
    Handler handler;
    /**
     * Loop flag for the detection thread; detectFace sets it and onPause clears it, which ends the
     * loop after the current pass.
     */
    boolean running;
    // camera parameters
    private Camera camera;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private ImageView imageView;
    private Bitmap showBit;   //元素图片

    //人脸引擎返回码
    public final int FME_OK=0;
    /**
     * Engine return codes; only FME_OK is compared in the shown code, to test the result of
     * CreateIns.
     */
    public final int FME_INVALID_PRIMIT=-10002;
    public final int FME_INVALID_INSTANCE=-10001;
    public final int FME_INVALID_FACE_ID=-10000;
    public final int FME_BAD_ALLOC=-9999;
    public final int FME_FACE_DETECT_INIT_MODEL_FAILED=-9998;
    public final int FME_FACE_EXTRACT_INIT_MODEL_FAILED=-9997;
    public final int FME_INVALID_INPUT_ARGUMENTS=-9996;
    public final int FME_INVALID_OUTPUT_ARGUMENTS=-9995;
    public final int FME_INVALID_INPUT_CORE=-9994;
    public final int FME_FACE_DETECT_NONE=-9987;
    public final int FME_FACE_INVALID_RECT=-9983;

    boolean detect=false;
    private Bundle bundle;
    /**
     * Converts raw preview data into showBit and the rgb32, rgb24 and gray buffers in
     * onPreviewFrame.
     */
    private sykabase facebase=new sykabase();
    private SykeanFD facedetect=new SykeanFD();
    /**
     * Filled by CreateIns and passed back to every later facedetect call, so initFaceBase must run
     * before detection or extraction.
     */
    private long[] facehandle=new long[4] ;
    /**
     * Defaults that setCamera overwrites with a supported preview size once the camera is open.
     */
    int cameraw=640;
    int camerah=480;
    /**
     * Output image size after rotation; setCamera swaps width and height for the portrait angles.
     */
    int picwith=cameraw;    //图片输出数据宽高
    int pichight=camerah;

    /**
     * Rotation passed to ConverYuvToRgb; at 270 setCamera takes the portrait branch, so a 640x480
     * preview gives a 480x640 image.
     */
    int direct=90+180;
    int hflip=1;
    /**
     * Sized from the starting dimensions; setCamera reallocates all three for the chosen preview
     * size before any frame is converted.
     */
    byte[] rgb32=new byte[picwith*pichight*4];
    byte[] rgb24=new byte[picwith*pichight*3];
    byte[] gray=new byte[picwith*pichight];
    /**
     * Last face rectangle as x, y, width, height; the detection thread writes it and the preview
     * callback draws it, and all zeros means no box.
     */
    int[] facerect=new int[4];

    /**
     * Holds 40 ints for DetectFaceRgb; only the first four are read here.
     */
    int[] rectfinal=new int[10*4];
    float[] fQuality=new float[2];
    /**
     * Live feature overwritten by every successful extraction; the match button reads it directly,
     * while registration works on a clone.
     */
    float[] facefeature=new float[128];

    /**
     * Base URL that every HTTP helper appends its path to.
     */
    String ipaddr="http://203.0.113.10:8082";   //识别方法调用地址

    final String groupId = "huiyin:shanghai";    // 底库分组名称

    //参数
    boolean detectFaceing;


/**
 * Must run before the handler or camera code touches any view, because those calls dereference
 * these fields.
 */
void initUI(){
    //隐藏顶部标题
    getSupportActionBar().hide();
    registerBtn = findViewById(R.id.registerBtn);     //注册
    picRegisterBtn = findViewById(R.id.picRegisterBtn);   //图片注册
    matchBtn = findViewById(R.id.matchBtn);              //人脸匹配
    picMatchBtn = findViewById(R.id.picMatchBtn);        //图片人脸匹配
    clearBtn = findViewById(R.id.clearBtn);              //清除人脸库
    tipView1=findViewById(R.id.tipView);     //正在识别人脸，识别人脸OK
    tipView2=findViewById(R.id.tipView2);    //操作提示
    tipView3=findViewById(R.id.tipView3);    //时长说明
    initCbx=findViewById(R.id.initCbx);
    registerBtn.setOnClickListener(this);
    matchBtn.setOnClickListener(this);
    picRegisterBtn.setOnClickListener(this);
    picMatchBtn.setOnClickListener(this);
    clearBtn.setOnClickListener(this);
    initCbx.setOnClickListener(this);
    //图片显示
    surfaceView = findViewById(R.id.surfaceView);
    imageView=findViewById(R.id.imageView);
    // The image view stays hidden until the first converted frame arrives, which is when
    // onPreviewFrame makes it visible.
    imageView.setVisibility(View.GONE);     //隐藏识别框
    surfaceHolder = surfaceView.getHolder();
    // Registers this activity for surface events, so setCamera also runs again from surfaceChanged
    // whenever the surface size changes.
    surfaceHolder.addCallback(this);
}

    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (getIntent().getStringExtra("ipaddr") != null) ipaddr = getIntent().getStringExtra("ipaddr");   //启动参数可指定识别服务地址
        initUI();
        handler = new Handler()
        {   public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case 1:
                    tipView1.setText((String)msg.obj);
                    break;
                case 2:
                    tipView2.setText((String)msg.obj);
                    break;
                case 3:
                    tipView3.setText((String)msg.obj);
                    break;
                case 5:
                    tipView2.setText("");
                    tipView3.setText("");
                    break;
            }

        }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
       //得到摄像头对象

        initCamera();
        // The disabled checkbox marks an initialized engine; detection is restarted here because
        // onPause stopped the loop while the engine handle stayed valid.
        if(camera!=null&&!initCbx.isEnabled()){detectFace();}   //引擎已初始化时恢复人脸检测
    }


    /**
     * Prepares the data folder, then creates the engine instance from the config directory under
     * the app's files dir; parameters are applied only when CreateIns returns FME_OK.
     */
    void initFaceBase(){
        FileUtils fileUtils=new FileUtils();
        fileUtils.createDataFolder(this);
        imageView.setBackgroundColor(Color.WHITE);  //白屏
        // Receives the version text; the String built from it keeps all 64 bytes, including any
        // unused trailing zero bytes.
        byte[] buffer=new byte[64];
        // The OpenCV result is only logged, so engine creation is attempted whether or not OpenCV
        // loaded.
        if (!OpenCVLoader.initDebug()) {
            Log.i(TAG, " OpenCVLoader.initDebug(), not working.");
        } else {
            Log.i(TAG, " OpenCVLoader.initDebug(), working.");
        }

        int ret = facedetect.GetExtraInfo("version",buffer);
        String fd=new String(buffer);
        Log.i(TAG,"GetExtraInfo "+ret+"-"+fd);
        ret=facedetect.CreateIns(facehandle,getFilesDir().getAbsolutePath()+File.separator+"facedata/config/","com.brarovik.faceidentifydemo",1.8f,20f,12f);
        Log.i(TAG,"CreateIns "+ret);
        if(ret==FME_OK) {
            Log.i(TAG,"CreateIns success");
            // The feature length and SetParams results are logged and not checked, so a failure
            // here does not stop detection from starting.
            ret=facedetect.GetFeatureLen(facehandle);
            Log.i(TAG,"GetFeatureLen"+ret);
            ret=facedetect.SetParams(facehandle,1.2f,5,120,0);
            Log.i(TAG,"SetParams"+ret);
        }else {
            Log.i(TAG,"CreateIns fail");
        }
    }
    //获取相机实例
    void initCamera(){
        try{
            // Camera.open throws if the camera is busy or unavailable; the catch only logs,
            // leaving camera null, and every caller checks for null before use.
            camera = Camera.open(0);
            if(camera!=null){setCamera();}
        } catch (Exception e){
            Log.d(TAG, "camera open fail");
            e.printStackTrace();
        }
    }

    //设置相机参数
    void setCamera(){
        // Picks a preview size, sizes the conversion buffers and bitmap to match, then starts the
        // preview on surfaceHolder.
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPictureFormat(ImageFormat.JPEG);
        List<Camera.Size> sizes=	parameters.getSupportedPreviewSizes();
        // Every supported size with a width from 640 to 960 overwrites the previous pick, so the
        // last such entry in the list wins; if none qualifies, the previous cameraw and camerah
        // stay.
        for( int i=0;i< sizes.size();i++){
            if(sizes.get(i).width<=960&&sizes.get(i).width>=640){
                this.camerah=sizes.get(i).height;
                this.cameraw=sizes.get(i).width;
            }
        }
        // Only 0 and 180 keep the sensor orientation; with direct at 270 a 960x720 preview becomes
        // a 720x960 image.
        if(direct==0||direct==180) {    //横屏
            picwith = cameraw;
            pichight = camerah;
        }else {                         //竖屏
            picwith = camerah;
            pichight = cameraw;
        }
        // showBit and the three buffers are replaced together so their sizes always match picwith
        // and pichight, which the detection thread also passes to the engine.
        showBit=Bitmap.createBitmap(picwith,pichight, Bitmap.Config.ARGB_8888);
        rgb32=new byte[picwith*pichight*4];
        rgb24=new byte[picwith*pichight*3];
        gray=new byte[picwith*pichight];
      	Log.i(TAG,"pic w "+picwith+"   pic h "+pichight);
        parameters.setPreviewSize(cameraw,camerah);
        parameters.setPictureSize(cameraw,camerah);
        Log.i(TAG, "set  " + cameraw + " x " + camerah);
        camera.setParameters(parameters);
        // Rotates only the on-screen preview; the converted frames are rotated separately through
        // direct.
        camera.setDisplayOrientation(90);
        camera.startPreview();
        try {
            // Attaching the display can fail if the surface is not ready; the exception is only
            // printed, and surfaceCreated attaches it again later.
            camera.setPreviewDisplay(surfaceHolder);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     *  人脸检测
     */
    void detectFace(){
        // Starts two cooperating paths: the preview callback refills rgb24 and draws facerect, and
        // a worker thread reads rgb24 and rewrites facerect; they share these arrays without any
        // other coordination.
        running=true;
        // Preview callbacks are delivered on the thread that opened the camera, here the main
        // thread, which is why the callback can update imageView directly.
        camera.setPreviewCallback(new Camera.PreviewCallback()
        {
            @Override
            public void onPreviewFrame(byte[] frameData, Camera previewCamera)
            {
                if(frameData == null)
                {
                    return;
                }
                try{
                    // The frame is first rotated and flipped into showBit and rgb32, then reduced
                    // to rgb24 and gray, which are the inputs the detection thread uses.
                    facebase.ConverYuvToRgb(showBit,rgb32,frameData,cameraw,camerah,direct,hflip);
                    facebase.ConverArgbToRgb(showBit,rgb24,gray,showBit.getWidth(),showBit.getHeight(),1);

                    // A zero width and height mean no face was found, since the detection thread
                    // clears all four values on a miss.
                    if((facerect[3]!=0||facerect[2]!=0)){
                        int top=facerect[1];
                        int left=facerect[0];
                        // Right is clamped to width minus 2 because the vertical edges also paint
                        // right+1; bottom is clamped to height minus 1 because the horizontal rows
                        // also paint y+1.
                        int bottom=Math.min(facerect[1]+facerect[3],showBit.getHeight()-1);
                        int right=Math.min(facerect[0]+facerect[2],showBit.getWidth()-2);
                        //画人脸框
                        for(int y=top+1;y<bottom;y++){
                            // The first and last rows inside the box are drawn two pixels thick;
                            // every other row paints only the left and right edges, also two
                            // pixels wide, so a rectangle at 100,150 with size 200x240 spans rows
                            // 151 to 389 between columns 100 and 301.
                            if(y==(top+1)||y==(bottom-1)){
                                for(int x=left+1;x<right;x++){
                                    showBit.setPixel(x,y,Color.GREEN);
                                    showBit.setPixel(x,y+1,Color.GREEN);

                                }
                            }else{
                                showBit.setPixel(left,y,Color.GREEN);
                                showBit.setPixel(right,y,Color.GREEN);
                                showBit.setPixel(left+1,y,Color.GREEN);
                                showBit.setPixel(right+1,y,Color.GREEN);
                            }
                        }
                    }
                    // Any exception from conversion or drawing is caught below, so a bad frame is
                    // logged and skipped instead of ending the preview.
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageBitmap(showBit);

                }catch (Exception e){
                    Log.e(TAG,"Error:"+e.getMessage());
                }
            }
        });




        // The loop never sleeps; it detects on whatever rgb24 holds at that moment, and it stops
        // only when running turns false.
        new Thread(){
            public  void run() {
                while(running){
                    // Returns the face count and fills rectfinal and fQuality; the image size must
                    // match the buffer sizes chosen in setCamera.
                    int nFaces = facedetect.DetectFaceRgb(facehandle,rgb24,picwith,pichight,rectfinal,fQuality);
                    if (nFaces > 0) {
                        handler.obtainMessage(1,getResStr(R.string.detecting_ok)).sendToTarget();
                        // The register and match buttons check this flag, so they act only while
                        // the latest pass has found a face.
                        detectFaceing=true;
                        Log.i(TAG,"Match face"+rectfinal[0]+"-"+rectfinal[1]+"-"+rectfinal[2]+"-"+rectfinal[3]);
                        // The rectangle is copied into facerect for drawing before extraction, so
                        // the box appears even if extraction then fails.
                        facerect[0]=rectfinal[0];facerect[1]=rectfinal[1];
                        facerect[2]=rectfinal[2];facerect[3]=rectfinal[3];
                        // Writes the new feature into facefeature on this thread; the result is
                        // only logged, so a failed extraction leaves the previous feature in
                        // place.
                        int result=facedetect.ExtractFeatureBGR(facehandle,facefeature,rgb24,picwith,pichight,null,rectfinal,fQuality);
                        Log.d(TAG,"ExtractFeatureBGR  result = "+result);

                    } else {
                        // Clearing the rectangle both removes the box and marks the miss that the
                        // preview callback checks.
                        facerect[0]=0;facerect[1]=0;
                        facerect[2]=0;facerect[3]=0;
                        handler.obtainMessage(1,getResStr(R.string.detecting)).sendToTarget();
                        detectFaceing=false;
                        Log.d(TAG, "DetectFaceRgb  fail" );

                    }
                }
            }
        }.start();

    }


    @Override
    protected void onPause() {
        super.onPause();

        // Only stops the detection loop; the camera itself is stopped and released in
        // surfaceDestroyed.
        running=false;   //线程循环检测人脸变量
    }

    void clearText(){
        tipView2.setText("");
        tipView3.setText("");
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public void onClick(View v) {
        // Clears the old operation and timing text before any action, so each result shown belongs
        // to the current click.
        clearText();
        switch (v.getId()){
            // Swaps the picture buttons for the live ones, creates the engine and starts
            // detection; disabling the checkbox afterwards keeps this from running twice and is
            // the flag onResume checks.
            case R.id.initCbx: //初始化人脸匹配引擎
                picRegisterBtn.setVisibility(View.GONE);
                picMatchBtn.setVisibility(View.GONE);
                registerBtn.setVisibility(View.VISIBLE);
                matchBtn.setVisibility(View.VISIBLE);

                initFaceBase();

                if(camera!=null){
                //摄像头识别人脸
                    detectFace();
                }
                initCbx.setEnabled(false);
                break;
             case R.id.clearBtn: //清除所有注册的人脸
                 // Deleting the group runs on a worker thread because it is a blocking HTTP call;
                 // a reply saying the group was not found also counts as cleared.
                 handler.obtainMessage(2,getResStr(R.string.clearing)).sendToTarget();
                 new Thread() {
                     @Override
                     public void run() {
                        if ( operationGroup("delete",groupId)) {
                            handler.obtainMessage(2,getResStr(R.string.clear_success)).sendToTarget();
                        } else {
                            handler.obtainMessage(2,getResStr(R.string.clear_fail)).sendToTarget();
                        }
                     }
                 }.start();
                break;
             case R.id.registerBtn: // 实时注册

                 if (detectFaceing) {
                    // The clone keeps the feature seen at click time, because the detection thread
                    // keeps overwriting facefeature while the dialog is open.
                    final float[] tempFacefeature= facefeature.clone();
                    final EditText et = new EditText(this);
                        et.setSingleLine();
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(getResStr(R.string.title));
                        builder.setView(et);
                        // No listener is set here; onShow installs one on the button directly, so
                        // an empty id leaves the dialog open instead of dismissing it
                        // automatically.
                        builder.setPositiveButton(getResStr(R.string.ok), null);
                        builder.setNegativeButton(getResStr(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int i) {
                                camera.startPreview();    //恢复预览接口
                                clearText();
                            }
                        });

                      final  AlertDialog tmpDialog = builder.create();
                        tmpDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialogInterface) {
                                Button OKBtn = tmpDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                OKBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        // An empty id only shows a hint and keeps the dialog;
                                        // registration starts only when some text is entered.
                                        if (et.getText().length() <= 0) {
                                            //提示dialog
                                            et.setHint("please input user id");
                                        } else {
                                            tmpDialog.dismiss();
                                            final ProgressDialog pd1 = ProgressDialog.show(MainActivity.this, "", getResStr(R.string.registering));

                                            final String userid = et.getText().toString();
                                            final long startTime = System.currentTimeMillis();
                                            handler.obtainMessage(2,getResStr(R.string.registering)).sendToTarget();

                                            // The float feature is turned into bytes by
                                            // BaseDataConvert and then into unpadded Base64, the
                                            // template text the server stores.
                                            String s2  = Base64.encodeToString(BaseDataConvert.f2b(tempFacefeature), Base64.NO_PADDING);
                                            final JSONObject data = new JSONObject();
                                            JSONArray array = new JSONArray();
                                            JSONObject json1 = new JSONObject();
                                            json1.put("groupid", groupId);
                                            json1.put("userid",userid);
                                            json1.put("template",s2);
                                            array.add(json1);
                                            data.put("templates",array);
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {

                                                // The group is listed first and, only if its name is
                                                // missing from the reply, created; the feature is
                                                // sent only when one of the two succeeds.
                                                if (  operationGroup("list",groupId)||operationGroup("add",groupId)){
                                                    String result = addFeature(data);
                                                    Log.d(TAGTIME,"addFeature result =" + result);
                                                    // The stored count is read as the single character
                                                    // twelve places after the start of successful, so a
                                                    // reply containing successful":1 gives 1 and counts
                                                    // as stored.
                                                    if(result.contains("successful")){
                                                        int s=result.indexOf("successful");
                                                        float stored=subStr2float(result,s+12,s+13);
                                                        if(stored>0){
                                                            pd1.dismiss();
                                                            handler.obtainMessage(2,getResStr(R.string.register_success)+userid).sendToTarget();
                                                        }
                                                    }else {
                                                        pd1.dismiss();
                                                        //注册失败
                                                        handler.obtainMessage(2,getResStr(R.string.register_fail)).sendToTarget();
                                                    }
                                                }
                                                // Dismissed again here so the progress dialog always
                                                // closes, including when the group check failed or
                                                // the stored count was zero.
                                                pd1.dismiss();
                                                long middleTime  = System.currentTimeMillis();
                                                handler.obtainMessage(3,"("+(middleTime - startTime)+")").sendToTarget();
                                                }
                                            }).start();

                                            // Consumes the Enter key so it does not act on the
                                            // single-line field.
                                            et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                                @Override
                                                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                                                    return keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER;
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        });
                        tmpDialog.setCanceledOnTouchOutside(false);
                        tmpDialog.show();
                }else {
                     handler.obtainMessage(2,getResStr(R.string.no_face)).sendToTarget();
                 }

                 break;
             case R.id.matchBtn:     //实时匹配
                 // Matching uses facefeature directly instead of a clone, so it sends whatever the
                 // detection thread last wrote.
                 if(detectFaceing) {
                     final long startTimes = System.currentTimeMillis();
                     handler.obtainMessage(2,getResStr(R.string.matching)).sendToTarget();
                     String s1  = Base64.encodeToString(BaseDataConvert.f2b(facefeature), Base64.NO_PADDING);
                     final JSONObject feature = new JSONObject();
                     feature.put("template",s1);
                     feature.put("groupid",groupId);
                     // top is sent along with the template and group; only the first score and the
                     // first userid in the reply are read.
                     feature.put("top",5);
                     Log.d(TAG," matchBtn JSONObject feature = "+feature.toString());
                     new Thread(){
                         @Override
                         public void run() {
                             float score = 0;
                             String matchBack = matchFeature(feature);
                             // The score is read as four characters starting eight places after
                             // score; for text such as "score":0.8731 that is .873, which parses
                             // as 0.873.
                             if(matchBack.contains("score")){
                                 int s=matchBack.indexOf("score");
                                 score=subStr2float(matchBack,s+8,s+12);
                             }
                             // Only scores above 0.52 count as a match; a missing or unparsable
                             // score stays 0 and reports failure.
                             if(score>0.52){
                                 //根据服务器返回的数据提取id
                                     int s=matchBack.indexOf("userid");
                                     // The id runs from nine characters after the start of userid
                                     // to the first closing quote and brace in the whole reply, so
                                     // userid":"abc"} gives abc.
                                     int e=matchBack.indexOf("\"}");
                                     String userIds=matchBack.substring(s+9,e);
                                     handler.obtainMessage(2,getResStr(R.string.match_success)+ userIds).sendToTarget();

                             } else {
                                 handler.obtainMessage(2,getResStr(R.string.match_fail)).sendToTarget();
                             }
                             long endTimes = System.currentTimeMillis();
                             // The timing message carries both the elapsed milliseconds and the
                             // score, for example (312,0.873).
                             handler.obtainMessage(3,"("+(endTimes - startTimes)+","+score+")").sendToTarget();
                         }
                     }.start();
                 }else {
                     handler.obtainMessage(2,getResStr(R.string.no_face)).sendToTarget();
                 }
                 break;
            case R.id.picMatchBtn:   //图片匹配
                handler.obtainMessage(2,getResStr(R.string.matching)).sendToTarget();
                final long startTimes = System.currentTimeMillis();
                // takePicture stops the preview after the shot, which is why every path of this
                // flow calls startPreview again at the end.
                if (camera != null) {
                    camera.takePicture(null, null, new Camera.PictureCallback(){
                        @Override
                        public void onPictureTaken(final byte[] data, final Camera camera) {
                            new Thread(){
                                @Override
                                public void run() {
                                    float score=0;
                                    // The JPEG is decoded and rotated 90 degrees to portrait, then
                                    // sent as lossless PNG in Base64 to the detection service.
                                    Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
                                    bm=rotateBitmapByDegree(bm,90);
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
                                    String base64Str2  = Base64.encodeToString(baos.toByteArray(), Base64.NO_PADDING);
                                    // The image must pass the server's quality check before any
                                    // feature is extracted; otherwise only the quality failure is
                                    // reported.
                                    if(detectFaceByBytes(base64Str2)){

                                        // Returns null when extraction fails or the quality is 0.5
                                        // or lower, and that null is still placed into the match
                                        // request.
                                        String templates = featureExtract(base64Str2);
                                        final JSONObject feature = new JSONObject();
                                        feature.put("template",templates);
                                        feature.put("groupid",groupId);
                                        feature.put("top",5);
                                        Log.d(TAG,"picMatchBtn  JSONObject feature = "+feature);
                                        String matchBack = matchFeature(feature);
                                        if(matchBack.contains("score")){
                                            int s=matchBack.indexOf("score");
                                            score=subStr2float(matchBack,s+8,s+12);
                                        }
                                            // Same rule as live matching: a score above 0.52 is a
                                            // match, and the user id is cut from the same reply.
                                            if(score>0.52){
                                                //根据服务器返回的数据提取id
                                                int s=matchBack.indexOf("userid");
                                                int e=matchBack.indexOf("\"}");
                                                String userIds=matchBack.substring(s+9,e);
                                                Log.d("CCCVV","userid="+userIds+",,,"+"matchFeature="+matchBack);
                                                handler.obtainMessage(2,getResStr(R.string.match_success)+ userIds).sendToTarget();
                                            }else {
                                                handler.obtainMessage(2,getResStr(R.string.match_fail)).sendToTarget();
                                            }
                                            long endTimes = System.currentTimeMillis();
                                            handler.obtainMessage(3,"("+(endTimes - startTimes)+","+score+")").sendToTarget();

                                    }else {
                                        handler.obtainMessage(2,getResStr(R.string.quality_fail)).sendToTarget();
                                    }
                                    // Runs on every path of the worker, so the preview comes back
                                    // whether or not the detection step passed.
                                    camera.startPreview();
                                }
                            }.start();
                        }

                    });
                }
                break;
            case R.id.picRegisterBtn:   //图片注册
                handler.obtainMessage(2,getResStr(R.string.registering)).sendToTarget();
                final long startTime = System.currentTimeMillis();
                if (camera != null) {
                    try {
                        // The dialog is built inside the picture callback, so the captured JPEG
                        // stays available to the registration thread through data.
                        camera.takePicture(null, null, new Camera.PictureCallback() {
                            @Override

                            public void onPictureTaken(final byte[] data, final Camera camera) {
                                final EditText et = new EditText(MainActivity.this);
                                et.setSingleLine();
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                builder.setTitle(getResStr(R.string.title));
                                builder.setView(et);
                                builder.setNegativeButton(getResStr(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface di, int i) {
                                        camera.startPreview();
                                        clearText();
                                    }
                                });
                                // As in live registration, the real positive handler is attached
                                // in onShow so an empty id does not close the dialog.
                                builder.setPositiveButton(getResStr(R.string.ok), null);

                                final AlertDialog dialog = builder.create();
                                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                    @Override
                                    public void onShow(DialogInterface dialog1) {
                                        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                        b.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                if (et.getText().length() <= 0) {
                                                    //提示dialog
                                                    et.setHint("please input user id");
                                                } else {
                                                    dialog.dismiss();   //移除取消｜确定按钮窗口

                                                    final ProgressDialog pd = ProgressDialog.show(MainActivity.this, "", getResStr(R.string.registering));
                                                    final String userid = et.getText().toString();
                                                    new Thread() {
                                                        public void run() {
                                                            // All decoding, image conversion and HTTP work
                                                            // happen on this thread; only the final dismiss and
                                                            // preview restart also run here.
                                                            Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
                                                            bm=rotateBitmapByDegree(bm,90);
                                                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                                            bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
                                                            byte[] datas = baos.toByteArray();
                                                            Log.d(TAG, "datas = " + datas.length);
                                                            String base64Str2 = Base64.encodeToString(datas, Base64.NO_PADDING);
                                                            Log.d(TAG, "base64Str2= " + base64Str2.length());
                                                            if(detectFaceByBytes(base64Str2)){
                                                                String templates = featureExtract(base64Str2);
                                                                final JSONObject data = new JSONObject();
                                                                JSONArray array = new JSONArray();
                                                                JSONObject json = new JSONObject();
                                                                json.put("groupid", groupId);
                                                                json.put("userid", userid);
                                                                json.put("template", templates);
                                                                array.add(json);
                                                                data.put("templates", array);

                                                                Log.d(TAG, "picRegisterBtn  JSONObject data = " + data.toString());

                                                                // Same group handling as live registration: an
                                                                // existing group is reused, otherwise it is created
                                                                // before the template is added.
                                                                if (operationGroup("list",groupId)||operationGroup("add",groupId)) {
                                                                    String addFeatureBack = addFeature(data);
                                                                    Log.d(TAGTIME,"addFeature result =" + addFeatureBack);
                                                                    if(addFeatureBack.contains("successful")){
                                                                        int s=addFeatureBack.indexOf("successful");
                                                                        // The stored count is read the same way as in live
                                                                        // registration, one character twelve places after
                                                                        // successful.
                                                                        float stored=subStr2float(addFeatureBack,s+12,s+13);
                                                                        if(stored>0){
                                                                            handler.obtainMessage(2,getResStr(R.string.register_success)+userid).sendToTarget();
                                                                        }
                                                                    }else {
                                                                        //注册失败
                                                                        handler.obtainMessage(2,getResStr(R.string.register_fail)).sendToTarget();
                                                                    }
                                                                }
                                                                long middleTime  = System.currentTimeMillis();
                                                                handler.obtainMessage(3,"("+(middleTime - startTime)+")").sendToTarget();
                                                            }else {
                                                                handler.obtainMessage(2,getResStr(R.string.quality_fail)).sendToTarget();
                                                            }
                                                            // Both the dismiss and the preview restart sit
                                                            // outside the quality branch, so they run whatever
                                                            // the outcome.
                                                            pd.dismiss();
                                                            camera.startPreview();      //恢复预览接口
                                                        }

                                                    }.start();

                                                    et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                                        @Override
                                                        public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                                                            return keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER;
                                                        }
                                                    });
                                                }

                                            }
                                        });
                                    }
                                });
                                // Sets a system-alert window type on the dialog before it is
                                // shown.
                                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.show();
                            }
                        });
                    } catch (Exception e) {
                            // Reached only when takePicture itself throws, so the preview is
                            // restarted here because no callback will do it.
                            handler.obtainMessage(2,getResStr(R.string.take_fail)).sendToTarget();
                            camera.startPreview();
                    }
                }
                break;
      default:
          break;
        }
    }

    /**
     * Resolves a string resource; worker threads call it to build the messages they post to
     * handler.
     */
    public String getResStr(int id){
        return getResources().getString(id);
    }



 /**
  * Parses a number from a fixed slice of a server reply after removing quotes and braces; a null
  * or empty string, an index out of range or unparsable text all yield 0.
  */
 float subStr2float(String str,int index1,int index2)  {
        try{
                if(str!=null&&str.length()>0){
                    String value=str.substring(index1,index2);
                    // Removing quotes and braces lets a short value be parsed even when the slice
                    // runs into the JSON delimiters, so 0.87} becomes 0.87.
                    value=value.replace("\"","");
                    value=value.replace("}","");
                    Log.d(TAG," subStr2float  ="+value);
                    return Float.valueOf(value).floatValue();
                }else return 0;
        }catch (Exception e){
            return 0;
        }

 }


    //旋转图片
    public static Bitmap rotateBitmapByDegree(Bitmap bm, int degree) {
        // 根据旋转角度，生成旋转矩阵
        Matrix matrix = new Matrix();
        // A 90 degree rotation swaps the bitmap's width and height, which turns the landscape
        // capture into portrait.
        matrix.postRotate(degree);
        // 将原始图片按照旋转矩阵进行旋转，并得到新的图片
        Bitmap returnBm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
                bm.getHeight(), matrix, true);
        // If createBitmap gives back nothing, the original bitmap is returned instead of null.
        if (returnBm == null) {
            returnBm = bm;
        } if (bm != returnBm) {
            // The source is recycled only when a separate bitmap was produced, so the returned
            // bitmap is never the recycled one.
            bm.recycle();
        }return returnBm;
    }


    /**
     * 提取特征值
     */
     String featureExtract(String base64Str2) {
        // Sends the Base64 PNG to the extraction service and returns the template text, or null
        // when the reply lacks success or the quality is not above 0.5.
        String  templates = null;
        String url = ipaddr + "/face/feature/extract";
        // The request body is built by string concatenation and declares a fixed 480 by 640 PNG.
        String params2 = "{\"format\":\"png\",\"width\":480,\"height\":640,\"data\":\""+base64Str2+"\"}";
        String featureExtractBack = HttpClientHelper.sendMsg(url, params2);

        if(featureExtractBack.contains("success")){
            // Quality is read from five characters starting nine places after quality, so
            // "quality":0.873 yields 0.873.
            int s=featureExtractBack.indexOf("quality");
            float quality=subStr2float(featureExtractBack,s+9,s+14);
            //quality大于0.5为合格品
            if(quality>0.5){
                s=featureExtractBack.indexOf("template");
                int e=featureExtractBack.indexOf("code");
                // The template is cut from eleven characters after template to three characters
                // before code, so template":"AB","code gives AB.
                templates=featureExtractBack.substring(s+11,e-3);
            }
        }
        return templates;

    }

     /**
      * 检测人脸并判断图片质量
      */
     boolean detectFaceByBytes(String base64Str2) {
         // Asks the detection service about the image and returns true only if the reply contains
         // quality and its value, read the same way as in featureExtract, is above 0.3.
         boolean  result = false;
        String url = ipaddr + "/face/image/detect";
        String  params2 = "{\"format\":\"png\",\"width\":480,\"height\":640,\"data\":\""+base64Str2+"\"}";
        String detectBack = HttpClientHelper.sendMsg(url, params2);
        if(detectBack.contains("quality")){
            int s=detectBack.indexOf("quality");
            float quality=subStr2float(detectBack,s+9,s+14);
            //quality大于0.3为合格品
            if(quality>0.3){
                result = true;
            }
        }
        return  result;
    }


    /**
     * @param ops 操作动作
     */
    boolean operationGroup(String ops,String groupId){
        // Sends the group id to the group endpoint named by ops and judges the reply by plain text
        // search.
        boolean flag=false;
        String operationGroupBack=HttpClientHelper.sendMsg(ipaddr+"/face/group/"+ops,"{\"groupid\":\""+ groupId + "\"}");
        switch (ops){
            case "delete":
                // A delete counts as done when the reply contains success or found, so a group
                // that was already absent still counts as cleared.
                flag=operationGroupBack.contains("success")||operationGroupBack.contains("found");
                break;
        case "add":
                flag=operationGroupBack.contains("success");
            break;
        case "list":
                // A list succeeds when the reply mentions the group id anywhere; any other ops
                // value returns false.
                flag=operationGroupBack.contains(groupId);
            break;
        }
        Log.d(TAG, ops+" ,groupId:" + groupId + ",result = " + operationGroupBack);
        return  flag;
    }
    /**
    * 添加人脸特征数据
    */
    String addFeature(JSONObject data) {
        // Posts the templates array and returns the raw reply; callers find the stored count
        // inside it themselves.
        String addFeatureBack = HttpClientHelper.sendMsg(ipaddr + "/face/feature/add", data.toString());
        Log.d(TAG,"addFeature result =" + addFeatureBack);
        return  addFeatureBack;
    }

    /**
     * 图片匹配人脸
     */
    String matchFeature(JSONObject feature) {
        // Posts the template, group and top count to the match endpoint and returns the raw reply
        // for the callers to parse.
        return HttpClientHelper.sendMsg(ipaddr + "/face/feature/matchN", feature.toString());
    }


    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Re-attaches the preview display when the surface is created; if attaching fails, the
        // camera is released.
        try {
            if (camera != null) {
                camera.setPreviewDisplay(surfaceHolder);
            }
        } catch (IOException e) {
            if (camera != null) {
                camera.release();
            }
            e.printStackTrace();

        }
    }

    /**
     * Each size change runs setCamera again, which picks the preview size and reallocates showBit
     * and the buffers.
     */
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
           if (camera != null){
            setCamera();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Log.i(TAG,"surfaceDestroyed()");
        if (camera != null) {
            // The preview callback is removed first so no frame is delivered after the camera is
            // stopped and released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
        }
    }

}
