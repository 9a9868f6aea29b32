package android.support.v4.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Support fragments ride on the platform fragment machinery; the ViewPager shows its adapter's pages. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FragmentSupportTest {

    private static final int CONTAINER = 0x7e000001;

    public static class HostActivity extends FragmentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            container.setId(CONTAINER);
            setContentView(container);
        }
    }

    public static class PageFragment extends Fragment {
        final List<String> events = new ArrayList<String>();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            events.add("create");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            events.add("createView");
            TextView view = new TextView(getActivity());
            view.setText(getArguments() != null ? getArguments().getString("text") : "");
            return view;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            events.add("activityCreated");
        }

        @Override
        public void onResume() {
            events.add("resume");
        }

        @Override
        public void onPause() {
            events.add("pause");
        }

        @Override
        public void onDestroyView() {
            events.add("destroyView");
        }
    }

    private static PageFragment page(String text) {
        PageFragment fragment = new PageFragment();
        Bundle args = new Bundle();
        args.putString("text", text);
        fragment.setArguments(args);
        return fragment;
    }

    @Test
    public void fragmentGetsLifecycleFromActivityAndBackStackPops() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        FragmentManager fm = activity.getSupportFragmentManager();
        PageFragment first = page("first");
        fm.beginTransaction().add(CONTAINER, first, "first").commit();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("create", "createView", "activityCreated", "resume"), first.events);
        assertSame(activity, first.getActivity());
        assertSame(first, fm.findFragmentByTag("first"));
        assertSame(fm, first.getFragmentManager());
        ViewGroup container = (ViewGroup) activity.findViewById(CONTAINER);
        assertSame(first.getView(), container.getChildAt(0));
        assertEquals("first", ((TextView) first.getView()).getText().toString());

        PageFragment second = page("second");
        fm.beginTransaction().replace(CONTAINER, second).addToBackStack(null).commit();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.events.containsAll(List.of("pause", "destroyView")));
        assertTrue(second.events.contains("resume"));
        assertEquals(1, fm.getBackStackEntryCount());
        assertNull(first.getView());

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, fm.getBackStackEntryCount());
        assertEquals(List.of("pause", "destroyView"),
                second.events.subList(second.events.size() - 2, second.events.size()));
        assertEquals(List.of("createView", "activityCreated", "resume"),
                first.events.subList(first.events.size() - 3, first.events.size()));
        assertSame(first.getView(), container.getChildAt(0));
    }

    @Test
    public void viewPagerShowsAdapterPage() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        final ViewPager pager = new ViewPager(activity);
        pager.setId(0x7e000002);
        ((ViewGroup) activity.findViewById(CONTAINER)).addView(pager);
        final List<PageFragment> pages = List.of(page("p0"), page("p1"), page("p2"));
        pager.setAdapter(new FragmentPagerAdapter(activity.getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pages.get(position);
            }

            @Override
            public int getCount() {
                return pages.size();
            }
        });
        final List<Integer> selected = new ArrayList<Integer>();
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float offset, int offsetPixels) {
            }

            public void onPageSelected(int position) {
                selected.add(position);
            }

            public void onPageScrollStateChanged(int state) {
            }
        });
        pager.layout(0, 0, 100, 100);
        pager.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 100, 100);

        assertSame(pager, pages.get(0).getView().getParent());
        assertEquals(0, pages.get(0).getView().getLeft());
        assertTrue(pages.get(1).events.contains("resume"));
        assertNull(pages.get(2).getView());

        pager.setCurrentItem(2, false);
        pager.layout(0, 0, 100, 100);
        assertEquals(List.of(2), selected);
        assertEquals(0, pages.get(2).getView().getLeft());
        assertEquals("p2", ((TextView) pages.get(2).getView()).getText().toString());
        assertNull(pages.get(0).getView());
        assertTrue(pages.get(2).isVisible());
    }
}
