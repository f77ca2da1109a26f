package scratchstubs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.arch.lifecycle.*;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.*;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.*;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScratchStubsTest {
    static List<String> log = new ArrayList<>();
    public static class Host extends AppCompatActivity {
        @Override protected void onCreate(Bundle b) { super.onCreate(b); FrameLayout f = new FrameLayout(this); f.setId(42); setContentView(f); }
    }
    public static class TextFragment extends Fragment {
        String text = "x";
        @Override public View onCreateView(LayoutInflater i, ViewGroup c, Bundle b) { TextView t = new TextView(getActivity()); t.setText(text); return t; }
        @Override public void onDestroy() { log.add("destroy " + text); }
    }
    static TextFragment tf(String s) { TextFragment f = new TextFragment(); f.text = s; return f; }
    public static class Pager extends Fragment {
        @Override public View onCreateView(LayoutInflater i, ViewGroup c, Bundle b) {
            ViewPager p = new ViewPager(getActivity()); p.setId(77);
            p.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
                public int getCount() { return 3; }
                public Fragment getItem(int pos) { return tf("page" + pos); }
            });
            return p;
        }
    }
    public static class VM extends AndroidViewModel {
        static int cleared;
        public VM(Application a) { super(a); }
        @Override protected void onCleared() { cleared++; }
    }
    @Test
    public void fragments() {
        ActivityController<Host> c = Robolectric.buildActivity(Host.class).setup();
        Host h = c.get();
        FragmentManager fm = h.getSupportFragmentManager();
        fm.beginTransaction().add(42, tf("A"), "A").commit();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup root = h.findViewById(42);
        assertEquals("A", ((TextView) root.getChildAt(0)).getText().toString());
        fm.beginTransaction().replace(42, tf("B")).addToBackStack("b").commit();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, root.getChildCount());
        assertEquals("B", ((TextView) root.getChildAt(0)).getText().toString());
        fm.beginTransaction().replace(42, tf("C")).addToBackStack("c").commit();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fm.popBackStackImmediate("b", FragmentManager.POP_BACK_STACK_INCLUSIVE));
        assertEquals("A", ((TextView) root.getChildAt(0)).getText().toString());
        assertEquals(0, fm.getBackStackEntryCount());
        fm.beginTransaction().replace(42, new Pager()).commit();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager p = (ViewPager) root.getChildAt(0);
        assertEquals(3, p.getChildCount());
        p.setCurrentItem(2, false);
        assertEquals(2, p.getCurrentItem());
        DialogFragment d = new DialogFragment() {
            @Override public Dialog onCreateDialog(Bundle b) { return new android.support.v7.app.AlertDialog.Builder(getActivity()).setTitle(android.R.string.ok).setPositiveButton(android.R.string.ok, null).create(); }
        };
        d.show(fm, "d");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fm.findFragmentByTag("d"));
        TextFragment owner = tf("O");
        fm.beginTransaction().add(owner, "o").commit();
        shadowOf(Looper.getMainLooper()).idle();
        MutableLiveData<Integer> src = new MutableLiveData<>();
        LiveData<String> mapped = Transformations.map(src, i -> "v" + i);
        List<String> got = new ArrayList<>();
        mapped.observe(owner, got::add);
        src.setValue(5);
        assertEquals("[v5]", got.toString());
        VM vm = ViewModelProviders.of(owner).get(VM.class);
        assertSame(vm, ViewModelProviders.of(owner).get(VM.class));
        c.pause().stop();
        src.setValue(6);
        assertEquals("[v5]", got.toString());
        c.start().resume();
        assertEquals("[v5, v6]", got.toString());
        fm.beginTransaction().replace(42, tf("D")).addToBackStack(null).commit();
        shadowOf(Looper.getMainLooper()).idle();
        c.pause().stop().destroy();
        assertEquals(1, VM.cleared);
        System.out.println(log);
    }
}
