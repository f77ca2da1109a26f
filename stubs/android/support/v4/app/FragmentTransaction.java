// Stand-in for android.support.v4.app.FragmentTransaction (Android support library v4): a set of fragment
// operations that its FragmentManager runs on commit, and undoes when it is popped from the back stack.
package android.support.v4.app;

import java.util.ArrayList;
import java.util.List;

public class FragmentTransaction {

    static final int OP_ADD = 1;
    static final int OP_REPLACE = 2;
    static final int OP_REMOVE = 3;
    static final int OP_DETACH = 4;
    static final int OP_ATTACH = 5;

    static final class Op {
        final int mCmd;
        final Fragment mFragment;
        final List<Fragment> mRemoved = new ArrayList<>();

        Op(int cmd, Fragment fragment) {
            mCmd = cmd;
            mFragment = fragment;
        }
    }

    private final FragmentManager mManager;
    final List<Op> mOps = new ArrayList<>();
    boolean mAddToBackStack;
    String mName;
    int mEnterAnim;
    int mPopEnterAnim;
    private boolean mCommitted;

    FragmentTransaction(FragmentManager manager) {
        mManager = manager;
    }

    private FragmentTransaction op(int cmd, int containerId, Fragment fragment, String tag) {
        if (containerId != 0) {
            fragment.mContainerId = containerId;
        }
        if (tag != null) {
            fragment.mTag = tag;
        }
        mOps.add(new Op(cmd, fragment));
        return this;
    }

    public FragmentTransaction add(Fragment fragment, String tag) {
        return op(OP_ADD, 0, fragment, tag);
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment) {
        return op(OP_ADD, containerViewId, fragment, null);
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        return op(OP_ADD, containerViewId, fragment, tag);
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        return op(OP_REPLACE, containerViewId, fragment, null);
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment, String tag) {
        return op(OP_REPLACE, containerViewId, fragment, tag);
    }

    public FragmentTransaction remove(Fragment fragment) {
        return op(OP_REMOVE, 0, fragment, null);
    }

    FragmentTransaction detach(Fragment fragment) {
        return op(OP_DETACH, 0, fragment, null);
    }

    FragmentTransaction attach(Fragment fragment) {
        return op(OP_ATTACH, 0, fragment, null);
    }

    public FragmentTransaction addToBackStack(String name) {
        mAddToBackStack = true;
        mName = name;
        return this;
    }

    public FragmentTransaction setCustomAnimations(int enter, int exit, int popEnter, int popExit) {
        mEnterAnim = enter;
        mPopEnterAnim = popEnter;
        return this;
    }

    public int commit() {
        return commitAllowingStateLoss();
    }

    public int commitAllowingStateLoss() {
        if (mCommitted) {
            throw new IllegalStateException("commit already called");
        }
        mCommitted = true;
        mManager.enqueue(this);
        return 0;
    }

    void commitNowAllowingStateLoss() {
        mCommitted = true;
        mManager.run(this);
    }
}
