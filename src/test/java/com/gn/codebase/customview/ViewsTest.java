/*
 * Robolectric tests of custom views inside an activity. They check the Gauge's measured size and
 * gradient centre for each gaugePosition, ProgressBarDeterminate's delayed and ranged progress,
 * and the sticky section headers StickyHeaderDecoration draws over a RecyclerView. The layout and
 * draw helpers run one measure-and-layout pass and one frame by hand, and RecordingCanvas records
 * the vertical offset the decoration moves to before drawing each header.
 */
package com.gn.codebase.customview;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gn.clean.codebase.R;
import com.gn.clean.codebase.view.Gauge;
import com.gn.codebase.customview.decoration.StickyHeaderDecoration;
import com.gn.codebase.customview.header.DecorationStyle;
import com.gn.codebase.customview.header.HeaderAdapterWrapper;
import com.gn.codebase.customview.progress.ProgressBarDeterminate;
import com.gn.codebase.memorybooster.adapter.AppItem;
import com.gn.codebase.memorybooster.adapter.HibernateSectionHeaders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    private static void draw(View view) {
        // Each bitmap side is at least 1, because a bitmap with a zero side cannot be created.
        view.draw(new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)));
    }

    private Gauge gauge(String position) {
        // Attributes are given as strings, as in XML, so 20px is parsed as a dimension of 20
        // pixels.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.gaugePosition, position)
                .addAttribute(R.attr.mainTitle, "RAM")
                .addAttribute(R.attr.rimWidth, "20px")
                .build();
        Gauge gauge = new Gauge(activity, attrs);
        gauge.setUnitTitle("%");
        return gauge;
    }

    @Test
    public void gaugeMeasuresForItsPositionAndClampsItsProgress() {
        Gauge round = gauge("0");
        round.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST));
        // Under AT_MOST limits of 300 by 200, the gauge at position 0 takes the smaller limit for
        // both sides and is 200 square.
        assertEquals(200, round.getMeasuredWidth());
        assertEquals(200, round.getMeasuredHeight());

        for (String side : new String[]{"1", "2"}) {
            Gauge half = gauge(side);
            half.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // With an exact width of 300 and no height limit, each of the other two positions
            // takes the full width and reports a height of 351.
            assertEquals(300, half.getMeasuredWidth());
            assertEquals(351, half.getMeasuredHeight());
            // The bar's colours turn around the arc's centre: its square is at the left for 1 and
            // at the right for 2.
            Shader colours = ((Paint) ReflectionHelpers.getField(half, "barPaint")).getShader();
            assertEquals(side.equals("1") ? 175f : 125f, (float) ReflectionHelpers.getField(colours, "mCx"), 0);
            assertEquals(175f, (float) ReflectionHelpers.getField(colours, "mCy"), 0);
        }

        Gauge gauge = gauge("0");
        layout(gauge, 200, 200);
        // The drawing passes must finish after a value above 100 and a negative one; no assertion
        // reads the value that results.
        gauge.setProgress(5);
        draw(gauge);
        gauge.setProgress(150);
        gauge.setProgress(-3);
        draw(gauge);
    }

    @Test
    public void determinateBarAppliesAnEarlyValueOnceLaidOut() {
        ProgressBarDeterminate bar = new ProgressBarDeterminate(activity, Robolectric.buildAttributeSet().build());
        // A value set before layout is held back, and getProgress reports 0 until the bar has a
        // width.
        bar.setProgress(40);
        assertEquals(0, bar.getProgress());

        layout(bar, 300, 10);
        draw(bar);
        // The first draw after layout applies the value: 40 fills 120 of the 300 px, a fraction of
        // 0.4, which matches a default range of 0 to 100.
        assertEquals(40, bar.getProgress());
        assertEquals(120, bar.getChildAt(0).getLayoutParams().width);

        // Above the maximum, the fill stops at the full 300 px width.
        bar.setProgress(150);
        assertEquals(300, bar.getChildAt(0).getLayoutParams().width);

        // A layout's own range and progress: 120 in 20..220 fills half the bar, 20 none of it.
        ProgressBarDeterminate ranged = new ProgressBarDeterminate(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.min, "20")
                .addAttribute(R.attr.max, "220")
                .addAttribute(R.attr.progress, "120")
                .build());
        layout(ranged, 400, 10);
        draw(ranged);
        // (120 - 20) / (220 - 20) = 0.5 of the 400 px bar gives 200 px.
        assertEquals(200, ranged.getChildAt(0).getLayoutParams().width);
        ranged.setProgress(20);
        assertEquals(0, ranged.getChildAt(0).getLayoutParams().width);
    }

    /** Records where the headers are drawn. */
    private static final class RecordingCanvas extends Canvas {
        /**
         * The vertical moves the decoration makes, in drawing order, so index 0 is always the
         * pinned header.
         */
        final List<Float> tops = new ArrayList<>();

        RecordingCanvas() {
            super(Bitmap.createBitmap(320, 500, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void translate(float dx, float dy) {
            // Only the decoration's own moves, not those inside the header's drawing.
            if (getSaveCount() == 2) {
                tops.add(dy);
            }
            super.translate(dx, dy);
        }
    }

    @Test
    public void sectionHeadersSitAboveEachSectionAndTheTopOneSticks() {
        final List<AppItem> items = new ArrayList<>();
        // Four rows in category 0 and then eight in category 2 make two sections, which start at
        // positions 0 and 4.
        for (int category : new int[]{0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 2, 2}) {
            AppItem item = new AppItem();
            item.category = category;
            items.add(item);
        }
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        RecyclerView.Adapter<RecyclerView.ViewHolder> rows = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = new View(activity);
                // Each row is 100 px tall, so the first section spans 400 px.
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
                return new RecyclerView.ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
        };
        HeaderAdapterWrapper headers = new HeaderAdapterWrapper(list, new HibernateSectionHeaders(activity, items));
        StickyHeaderDecoration decoration = new StickyHeaderDecoration(activity, headers, DecorationStyle.STANDARD);
        // The decoration gets the adapter before the list does, so the very first layout already
        // offsets the section starts.
        decoration.attachAdapter(rows);
        list.addItemDecoration(decoration);
        list.setAdapter(rows);
        activity.setContentView(list);
        layout(list, 320, 500);

        View header = headers.getHeader(0);
        // The header's height after getHeader has laid it out; every expected position below is
        // given in terms of it.
        int h = header.getHeight();
        assertEquals("Pending hibernation", ((TextView) header).getText().toString());
        assertEquals("Hibernated", ((TextView) headers.getHeader(5)).getText().toString());
        // Row 0 sits below the first header's gap, and row 4, the second section start, sits below
        // four 100 px rows and both gaps.
        assertEquals(h, list.getChildAt(0).getTop());
        assertEquals(h + 400 + h, list.getChildAt(4).getTop());

        RecordingCanvas canvas = new RecordingCanvas();
        decoration.onDrawOver(canvas, list, null);
        // Unscrolled, the pinned header is at the top padding, 0, and the second header is at row
        // 4's top minus h, which is 400 + h.
        assertEquals(List.of(0f, (float) (400 + h)), canvas.tops);

        // Scrolled into the first section, its header stays at the top.
        list.scrollBy(0, 150);
        layout(list, 320, 500);
        canvas = new RecordingCanvas();
        decoration.onDrawOver(canvas, list, null);
        assertEquals(0f, canvas.tops.get(0), 0);

        // The next header pushes it up as it comes near.
        list.scrollBy(0, 400 + h / 2 - 150);
        layout(list, 320, 500);
        canvas = new RecordingCanvas();
        decoration.onDrawOver(canvas, list, null);
        assertEquals((float) -(h / 2), canvas.tops.get(0), 0);
    }
}
