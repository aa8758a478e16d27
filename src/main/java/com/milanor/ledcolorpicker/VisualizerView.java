/*
 * Turns Visualizer FFT captures into 25 bars of stacked white segments, and into a color published
 * through the static LED_R, LED_G and LED_B bytes. setVisualizer sets levelStep and then registers
 * this view for FFT captures. Each onFftDataCapture computes bin magnitudes, writes one level per
 * bar into mData, picks a color from the loudest bar's bin index modulo 6 scaled by dimmer, and
 * queues a redraw. onLayout sizes bars and gaps from the view bounds, and onDraw reads mData with
 * those sizes. The frequency-to-color methods write the same static bytes and the shared dimmer.
 */
package com.milanor.ledcolorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.audiofx.Visualizer;
import android.view.View;

import java.util.Random;

public class VisualizerView extends View implements Visualizer.OnDataCaptureListener {
    /**
     * Reference layout size and bar size; onLayout scales DN_SW by actual height over DN_H and
     * DN_SL by actual width over DN_W.
     */
    private static final int DN_W = 470;
    private static final int DN_H = 180;
    private static final int DN_SW = 5;
    private static final int DN_SL = 5;
    /**
     * Static, so every instance shares one color. Values are stored as signed bytes, so 255 reads
     * back as -1; readers wanting 0..255 mask with 0xFF, as the gradient method does.
     */
    public static byte LED_R;
    public static byte LED_G;
    public static byte LED_B;

    protected static final int CYLINDER_NUM = 25;
    /**
     * onLayout splits the height into MAX_LEVEL + 2 rows to get vgap.
     */
    protected static final int MAX_LEVEL = 15;

    private final boolean UI_FFT = true;
    private final int TYPE_FFT = 0;

    private int tmp_R = 0;
    private int tmp_G = 0;
    private int tmp_B = 0;

    /**
     * Reset at the start of each capture; the index holds a model bin index from 25 down to 1, not
     * a bar index.
     */
    private int mData_Max = 0;
    private int mData_Max_Idx = 0;

    //FFT Definition
    private final int[][] AudioColor=
            {
                    {255 ,0  ,0},
                    {255,0,255},
                    {255,255,0},
                    {0,255,255},
                    {0,255,0},
                    {0,0,255}
            };

    private int hgap = 0;
    private int vgap = 0;
    /**
     * Divisor turning a magnitude into a segment count; it stays 0 until setVisualizer gets a
     * non-null Visualizer, which sets it before registering the listener.
     */
    private int levelStep = 0;
    private float strokeWidth = 0; // Width of bar
    private float strokeLength = 0; // Length of bar

    private float mPoints[];
    protected Visualizer mVisualizer = null;
    protected Paint mPaint = null;

    /**
     * One segment count per bar, written by the capture callbacks and read by onDraw.
     */
    protected byte[] mData = new byte[CYLINDER_NUM]; // Magnitude of FFT
    /**
     * When false, onFftDataCapture leaves all magnitudes at zero, so every bar falls to the single
     * segment drawCylinder always shows.
     */
    boolean mDataEn = true;
    private Rect mRect = new Rect();


    public VisualizerView(Context context) {
        super(context);

        mPaint = new Paint();

        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.WHITE);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        float cw = right - left;
        float ch = bottom - top;

        // Example: a 940x360 view gives strokeWidth 360/180*5 = 10, strokeLength 940/470*5 = 10,
        // hgap (940 - 250)/26 = 26 after truncation, and vgap 360/17 = 21.
        strokeWidth = (ch / DN_H) * DN_SW;
        strokeLength = (cw / DN_W) * DN_SL;
        hgap = (int) ((cw - (strokeLength * CYLINDER_NUM)) / (CYLINDER_NUM + 1));

        vgap = (int) (ch / (float) (MAX_LEVEL + 2));

        mPaint.setStrokeWidth(strokeWidth);
    }

    /**
     * Multiplies the table color in onFftDataCapture; the frequency-color methods overwrite it, so
     * a fraction set there also dims later capture colors.
     */
    float dimmer = 1;

    protected void drawCylinder(Canvas canvas, float x, byte level) {
        int cy = 0;

        // Zero and negative levels are clamped, so each bar always shows at least one segment.
        if (level <= 0) level = 1;
        for (int i = 0; i < level; i++) {
            // Segments stack upward from 40 px above the bottom, one vgap apart: with height 360
            // and vgap 21, segment 0 sits at y 299 and segment 1 at 278.
            cy =  this.getHeight() - (vgap * i) - vgap - 40;
            mPaint.setColor(Color.WHITE);

            canvas.drawLine(x, cy, x + strokeLength, cy, mPaint);
        }

    }

    @Override
    public void onDraw(Canvas canvas) {
        float cx;

        for (int i = 0; i < CYLINDER_NUM; i++) {

            // Bar i starts at strokeWidth/2 + hgap and each next bar moves right by hgap +
            // strokeLength; with the sizes above, bar 0 is at 31 and bar 1 at 67.
            cx = (strokeWidth / 2 + hgap) + (i * (hgap + strokeLength));
            drawCylinder(canvas, cx, mData[i]);
        }
    }

    public void setVisualizer(Visualizer visualizer) {
        if (visualizer != null) {
            // The capture size can only be changed while the Visualizer is disabled, so an enabled
            // one keeps its current size.
            if (!visualizer.getEnabled())
                visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);

            levelStep = 8; // Defines sensitivity

            int maxCr = Visualizer.getMaxCaptureRate();
            // Capture rate is half the maximum; the flags ask for FFT data only, not waveform.
            visualizer.setDataCaptureListener(this, maxCr / 2, false, true);
        } else {
            // A null argument disables and releases the Visualizer held so far before the field is
            // cleared.
            if (mVisualizer != null) {
                mVisualizer.setEnabled(false);
                mVisualizer.release();
            }
        }

        mVisualizer = visualizer;
    }

    @Override
    public void onFftDataCapture(final Visualizer v, byte[] fft, int samplingRate) {

        // One slot per complex pair plus one, so a 1024-byte capture gives 513 entries. model[0]
        // takes fft[1] alone, and each later model[j] is the magnitude of the pair starting at
        // fft[2j]. Ints, since a magnitude reaches 181, past a byte.
        int[] model = new int[fft.length / 2 + 1];

        //만약_ 켜져 있을 때만 동작하도록
        if (mDataEn) {
            model[0] = Math.abs(fft[1]);
            int j = 1;

            // Capture sizes are even, so fft[i + 1] stays in range on the last pass.
            for (int i = 2; i < fft.length; ) {
                model[j] = (int) Math.hypot(fft[i], fft[i + 1]);
                i += 2;
                j += 1;
            }
        }else{
            for (int i=0;i<CYLINDER_NUM;i++){
                model[i]=0;
            }
        }

        mData_Max = 0;
        mData_Max_Idx = 0;
        // Bar i reads model[25 - i], so bar 0 shows bin 25 and bar 24 shows bin 1; model[0] is
        // never drawn. fft must hold at least 50 bytes for model[25] to exist.
        for (int i = 0; i < CYLINDER_NUM; i++) {

            int tmp_idx = CYLINDER_NUM-i;
            // With levelStep 8 the largest magnitude, 181, gives 22, which fits a byte. Example:
            // the pair (30, 40) has magnitude 50, giving 6 segments.
            byte magnitude = (byte) (Math.abs(model[tmp_idx]) / levelStep);



            byte pre = mData[i] ; // Save old magnitude

            mData[i] = magnitude;
            // Strict comparison keeps the first, leftmost bar among equal maxima; with all levels
            // zero the index stays 0.
            if (mData[i] > (byte)mData_Max ) {
                mData_Max_Idx = tmp_idx;
                mData_Max = mData[i];
            }

        }
        // Average of bars 22 and 23, which show bins 3 and 2, in integer division.
        targetValue=(mData[22]+mData[23])/2;

        mR=0;

        // Maps the bin index onto the six-row color table. Example: bin 25 wins, 25 % 6 = 1,
        // giving (255, 0, 255).
        mData_Max_Idx = mData_Max_Idx%6;

        LED_R=(byte)(AudioColor[mData_Max_Idx][0]*(dimmer));
        LED_G=(byte)(AudioColor[mData_Max_Idx][1]*(dimmer));
        LED_B=(byte)(AudioColor[mData_Max_Idx][2]*(dimmer));

        // postInvalidate can be called from any thread, so the redraw is queued whichever thread
        // delivers the capture.
        postInvalidate();

    }


    Random rax = new Random();

    int mR=0;
    int targetValue=0;

    //-------------------------------

    private final int LEVEL_ONE_MIN = 10;
    /**
     * Band edges in the unit of dominantFreq. The if chains test only the MAX values in rising
     * order, so each band covers from the previous MAX up to its own MAX; the MIN values are used
     * as the start of the gradient ramps.
     */
    private final int LEVEL_ONE_MAX = 50;

    private final int LEVEL_TWO_MIN = 51;
    private final int LEVEL_TWO_MAX = 100;

    private final int LEVEL_THREE_MIN = 101;
    private final int LEVEL_THREE_MAX = 200;

    private final int LEVEL_FOUR_MIN = 201;
    private final int LEVEL_FOUR_MAX = 5000;
    private final int LEVEL_FOUR_ONE_MIN = 201;
    private final int LEVEL_FOUR_ONE_MAX = 1000;
    private final int LEVEL_FOUR_TWO_MIN = 1001;
    private final int LEVEL_FOUR_TWO_MAX = 2000;
    private final int LEVEL_FOUR_THREE_MIN = 2001;
    private final int LEVEL_FOUR_THREE_MAX = 3000;
    private final int LEVEL_FOUR_FOUR_MIN = 3001;
    private final int LEVEL_FOUR_FOUR_MAX = 4000;
    private final int LEVEL_FOUR_FIVE_MIN = 4001;
    private final int LEVEL_FOUR_FIVE_MAX = 5000;

    private final int LEVEL_FIVE_MIN = 5001;
    private final int LEVEL_FIVE_MAX = 20000;

    private final int VOCAL_MAN_LOW_MIN = 64;
    private final int VOCAL_MAN_LOW_MAX = 600;
    private final int VOCAL_MAN_MIDDLE_MIN = 123;
    private final int VOCAL_MAN_MIDDLE_MAX = 493;
    private final int VOCAL_MAN_HIGH_MIN = 164;
    private final int VOCAL_MAN_HIGH_MAX = 698;

    private final int VOCAL_WOMAN_LOW_MIN = 82;
    private final int VOCAL_WOMAN_LOW_MAX = 392;
    private final int VOCAL_WOMAN_MIDDLE_MIN = 123;
    private final int VOCAL_WOMAN_MIDDLE_MAX = 493;
    private final int VOCAL_WOMAN_HIGH_MIN = 220;
    private final int VOCAL_WOMAN_HIGH_MAX = 1200;
    private final int BIN_WIRELESS_MIN = 0;
    private final int BIN_WIRELESS_MAX = 300;
    private final int BIN_LINE_MIN = 0;
    private final int BIN_LINE_MAX = 50;

    private void applyFrequencyColor(float dominantFreq) {
        // The first true test wins. Example: 1500 fails every test below 1000 and passes 2000,
        // giving green. Below 50 the LED goes dark, and that branch and the last leave dimmer
        // unchanged.
        if(dominantFreq < LEVEL_ONE_MAX){
            LED_R=(byte)(0);
            LED_G=(byte)(0);
            LED_B=(byte)(0);
        } else if (dominantFreq < LEVEL_TWO_MAX) {

            LED_R = (byte)(0);
            LED_G = (byte)(0);
            LED_B = (byte)(255);
            dimmer=1;


        } else if (dominantFreq < LEVEL_THREE_MAX) {

            LED_R = (byte)(0);
            LED_G = (byte)(255);
            LED_B = (byte)(0);
            dimmer=1;

        } else if (dominantFreq < LEVEL_FOUR_ONE_MAX) {
            LED_R = (byte)(0);
            LED_G = (byte)(0);
            LED_B = (byte)(255);
            dimmer=1;

        } else if (dominantFreq < LEVEL_FOUR_TWO_MAX) {
            LED_R = (byte)(0);
            LED_G = (byte)(255);
            LED_B = (byte)(0);
            dimmer=1;

        } else if (dominantFreq < LEVEL_FOUR_THREE_MAX) {

            LED_R = (byte)(255);
            LED_G = (byte)(255);
            LED_B = (byte)(0);
            dimmer=1;

        } else if (dominantFreq < LEVEL_FOUR_FOUR_MAX) {

            LED_R = (byte)(255);
            LED_G = (byte)(128);
            LED_B = (byte)(0);
            dimmer=1;

        } else if (dominantFreq < LEVEL_FOUR_MAX) {

            LED_R = (byte)(255);
            LED_G = (byte)(0);
            LED_B = (byte)(0);
            dimmer=1;

        } else if (dominantFreq < LEVEL_FIVE_MAX) {

            LED_R = (byte)(255);
            LED_G = (byte)(0);
            LED_B = (byte)(0);
            dimmer=1;

        } else {

            // Reached at 20000 and above.
            LED_R = (byte)(255);
            LED_G = (byte)(255);
            LED_B = (byte)(0);

        }
    }


    private void applyFrequencyColorGradient(float dominantFreq) {
        int position;

        // Each band sets a base color and scales it by dimmer = (f - MIN)/(MAX - MIN), ramping
        // brightness across the band. Example: f 150 gives (150 - 101)/99 = 0.49 and green 126.
        // Below 10 the ratio is negative.
        if (dominantFreq < LEVEL_ONE_MAX) {

            LED_R = (byte)(0);
            LED_G = (byte)(0);
            LED_B = (byte)(255);
            dimmer=(float)(dominantFreq-LEVEL_ONE_MIN)/(float)(LEVEL_ONE_MAX-LEVEL_ONE_MIN);

            LED_R = (byte)(0x00);
            LED_G = (byte)(0x00);
            // The mask reads the stored -1 as 255 before scaling; f 30 gives dimmer 0.5 and blue
            // 127.
            LED_B = (byte)((LED_B & 0xFF)*dimmer);


        } else if (dominantFreq < LEVEL_TWO_MAX) {

            LED_R = (byte)(0);
            LED_G = (byte)(0);
            LED_B = (byte)(255);
            dimmer=(float)(dominantFreq-LEVEL_TWO_MIN)/(float)(LEVEL_TWO_MAX-LEVEL_TWO_MIN);
            LED_R = (byte)(0);
            LED_G = (byte)(0);
            LED_B = (byte)((LED_B & 0xFF)*dimmer);


        } else if (dominantFreq < LEVEL_THREE_MAX) {

            LED_R = (byte)(0);
            LED_G = (byte)(255);
            LED_B = (byte)(0);
            dimmer=(float)(dominantFreq-LEVEL_THREE_MIN)/(float)(LEVEL_THREE_MAX-LEVEL_THREE_MIN);
            LED_R = (byte)(0);
            LED_G = (byte)((LED_G & 0xFF)*dimmer);
            LED_B = (byte)(0x00*dimmer);

        } else if (dominantFreq < LEVEL_FOUR_ONE_MAX) {

            // Steps of 199 from 201 pick a hue: 201 to 399 is purple and 400 to 598 is blue. A
            // position with no case keeps the LED values from the previous call, as 997 to 999 do
            // with position 4.
            position=(int)((dominantFreq-LEVEL_FOUR_ONE_MIN)/199.0f);

            switch (position){

                case 0: //purple
                    LED_R = (byte)(0x8B);
                    LED_G = (byte)(0x00);
                    LED_B = (byte)(255);
                    break;

                case 1: //blue
                    LED_R = (byte)(0x00);
                    LED_G = (byte)(0x00);
                    LED_B = (byte)(255);
                    break;

                case 2: //skyblue
                    LED_R = (byte)(0x00);
                    LED_G = (byte)(0x7f);
                    LED_B = (byte)(255);
                    break;

                case 3: //green
                    LED_R = (byte)(0x00);
                    LED_G = (byte)(255);
                    LED_B = (byte)(0x00);
                    break;


            }

            dimmer=(float)(dominantFreq-LEVEL_FOUR_ONE_MIN)/(float)(LEVEL_FOUR_ONE_MAX-LEVEL_FOUR_ONE_MIN);
            LED_R = (byte)((LED_R & 0xFF)*dimmer);
            LED_G = (byte)((LED_G & 0xFF)*dimmer);
            LED_B = (byte)((LED_B & 0xFF)*dimmer);

        } else if (dominantFreq < LEVEL_FOUR_TWO_MAX) {

            // At 1000 the numerator is -1, which truncates to position 0; the ramp's dimmer is
            // then slightly negative and gives 0.
            position=(int)((dominantFreq-LEVEL_FOUR_TWO_MIN)/249.0f);

            switch (position){

                case 0: //skyblue
                    LED_R = (byte)(0x00);
                    LED_G = (byte)(0x7f);
                    LED_B = (byte)(255);
                    break;

                case 1: //skyblue
                    LED_R = (byte)(0x00);
                    LED_G = (byte)(0x7f);
                    LED_B = (byte)(255);
                    break;

                case 2: //green
                    LED_R = (byte)(0x00);
                    LED_G = (byte)(255);
                    LED_B = (byte)(0x00);
                    break;

                case 3: //yellow
                    LED_R = (byte)(255);
                    LED_G = (byte)(255);
                    LED_B = (byte)(0);
                    break;
            }

            dimmer=(float)(dominantFreq-LEVEL_FOUR_TWO_MIN)/(float)(LEVEL_FOUR_TWO_MAX-LEVEL_FOUR_TWO_MIN);
            LED_R = (byte)((LED_R & 0xFF)*dimmer);
            LED_G = (byte)((LED_G & 0xFF)*dimmer);
            LED_B = (byte)((LED_B & 0xFF)*dimmer);

        } else if (dominantFreq < LEVEL_FOUR_THREE_MAX) {

            // With steps of 333, frequencies from 2000 to 2999 land on positions 0 to 2, all of
            // which have cases.
            int position1=(int)((dominantFreq-LEVEL_FOUR_THREE_MIN)/333.0f);

            switch (position1){

                case 0: //green
                    LED_R = (byte)(0x00);
                    LED_G = (byte)(255);
                    LED_B = (byte)(0x00);
                    break;

                case 1: //yellow
                    LED_R = (byte)(0xFF);
                    LED_G = (byte)(0xff);
                    LED_B = (byte)(0);
                    break;

                case 2: //orange
                    LED_R = (byte)(0xFF);
                    LED_G = (byte)(0xa5);
                    LED_B = (byte)(0);
                    break;

            }
            dimmer=(float)(dominantFreq-LEVEL_FOUR_THREE_MIN)/(float)(LEVEL_FOUR_THREE_MAX-LEVEL_FOUR_THREE_MIN);
            LED_R = (byte)((LED_R & 0xFF)*dimmer);
            LED_G = (byte)((LED_G & 0xFF)*dimmer);
            LED_B = (byte)((LED_B & 0xFF)*dimmer);

        } else if (dominantFreq < LEVEL_FOUR_FOUR_MAX) {

            // 3999 gives 998/499 = 2, which has no case, so the previous values stay.
            int position1=(int)((dominantFreq-LEVEL_FOUR_FOUR_MIN)/499.0f);
            switch (position1){
                case 0: //yellow
                    LED_R = (byte)(0xFF);
                    LED_G = (byte)(0xFF);
                    LED_B = (byte)(0x00);
                    break;

                case 1: //orange
                    LED_R = (byte)(0xff);
                    LED_G = (byte)(0xa5);
                    LED_B = (byte)(0x00);
                    break;

            }
            dimmer=(float)(dominantFreq-LEVEL_FOUR_FOUR_MIN)/(float)(LEVEL_FOUR_FOUR_MAX-LEVEL_FOUR_FOUR_MIN);
            LED_R = (byte)((LED_R & 0xFF)*dimmer);
            LED_G = (byte)((LED_G & 0xFF)*dimmer);
            LED_B = (byte)((LED_B & 0xFF)*dimmer);

        } else if (dominantFreq < LEVEL_FOUR_FIVE_MAX) {

            int position1=(int)((dominantFreq-LEVEL_FOUR_FIVE_MIN)/499.0f);
            switch (position1){
                case 0: //orange
                    LED_R = (byte)(0xFF);
                    LED_G = (byte)(0xa5);
                    LED_B = (byte)(0x00);
                    break;

                case 1: //red
                    LED_R = (byte)(0xFF);
                    LED_G = (byte)(0x00);
                    LED_B = (byte)(0x00);
                    break;

            }
            dimmer=(float)(dominantFreq-LEVEL_FOUR_FIVE_MIN)/(float)(LEVEL_FOUR_FIVE_MAX-LEVEL_FOUR_FIVE_MIN);
            LED_R = (byte)((LED_R & 0xFF)*dimmer);
            LED_G = (byte)((LED_G & 0xFF)*dimmer);
            LED_B = (byte)((LED_B & 0xFF)*dimmer);

        }
        else if(dominantFreq<LEVEL_FIVE_MAX){
            // No base color is set here, so the ramp scales whatever LED values the previous call
            // left.
            dimmer=(float)(dominantFreq-LEVEL_FIVE_MIN)/(float)(LEVEL_FIVE_MAX-LEVEL_FIVE_MIN);
            LED_R = (byte)((LED_R & 0xFF)*dimmer);
            LED_G = (byte)((LED_G & 0xFF)*dimmer);
            LED_B = (byte)((LED_B & 0xFF)*dimmer);
        }
        else    {
            LED_R = (byte)(0xFF);
            LED_G = (byte)(0x00);
            LED_B = (byte)(0x00);
        }

    }



    @Override
    public void onWaveFormDataCapture(Visualizer v, byte[] waveform, int samplingRate) {
        // Replaces the mData reference with the waveform buffer; onDraw then reads its first 25
        // bytes as segment counts.
        mData = waveform;

        postInvalidate();
    }

    /**
     * Reads fft[0..1023], 512 complex pairs, so fft needs at least 1024 bytes. The result is
     * peakIndex * samplingFreq / 1024 in integer math, truncated before it becomes a float: index
     * 10 at 44100 gives 430.
     */
    private float findPeakFrequency(byte[] fft, int samplingFreq) {
        byte[] complexArray = new byte[1024];

        // Calculate the magnitude of the frequency spectrum
        int[] magnitude = new int[512];
        for (int i = 0; i < 1024; i++) {
            complexArray[i] = fft[i]; // a copy: the caller's spectrum is left as it came
        }
        for (int i = 0; i < 512; i++) {
            byte real = complexArray[i * 2];
            byte imaginary = complexArray[i * 2 + 1];
            // Bytes promote to int before squaring, so the sum reaches at most 32768 with no
            // overflow.
            magnitude[i] = (int) Math.sqrt(real * real + imaginary * imaginary);
        }

        // Find the index of the highest magnitude in the frequency spectrum
        int peakIndex = -1;
        // Starting below any magnitude means the first bin always replaces it, so peakIndex is
        // never -1 on return; ties keep the lowest index.
        int peakMagnitude = -1;
        for (int i = 0; i < 512; i++) {
            if (magnitude[i] > peakMagnitude) {
                peakMagnitude = magnitude[i];
                peakIndex = i;
            }
        }

        // Calculate the peak frequency
        float peakFrequency = peakIndex * samplingFreq / 1024;
        return peakFrequency;
    }
}
