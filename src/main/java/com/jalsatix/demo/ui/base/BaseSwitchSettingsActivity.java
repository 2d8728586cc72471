/*
 * Settings screen whose toolbar holds a label item and a switch for turning the mock on and off.
 * The switch shows isMockEnable when the menu is built and on each resume. A user toggle reaches
 * startMock or cancelMock through updateMock. mSwitchIniting marks changes made in code, so the
 * listener skips them.
 */
package com.jalsatix.demo.ui.base;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.jalsatix.demo.R;

public abstract class BaseSwitchSettingsActivity extends BaseSettingsActivity {

    /**
     * Set only once initMenu runs, which is why onResume checks for null.
     */
    private SwitchCompat mSwitchMock;
    /**
     * True while code sets the switch, so the change listener ignores those changes.
     */
    private boolean mSwitchIniting;


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_mock_settings, menu);
        initMenu(menu);
        return true;
    }

    protected void initMenu(Menu menu) {
        MenuItem mockLabel = menu.findItem(R.id.action_mock_label);
        if (mockLabel != null) {
            mockLabel.setTitle(getMockText());
        }
        mSwitchIniting = true;
        MenuItem mockItem = menu.findItem(R.id.action_mock);
        // The menu must contain R.id.action_mock with an action view holding R.id.action_switch.
        View actionView = mockItem.getActionView();
        mSwitchMock = actionView.findViewById(R.id.action_switch);
        // The state is set before the listener is attached.
        mSwitchMock.setChecked(isMockEnable());
        mSwitchMock.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Ignore changes made while the switch state is being initialised
            if (mSwitchIniting) return;
            updateMock(isChecked);
        });
        mSwitchIniting = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_mock_label) {
            onClickMockLabel();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void onClickMockLabel() {
        // Toggling fires the listener, which leads to updateMock.
        mSwitchMock.toggle();
    }

    protected void callCancelMock() {
        // Fires the listener only if the switch was on, which then calls cancelMock.
        mSwitchMock.setChecked(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mSwitchMock != null) {
            mSwitchIniting = true;
            // Resyncs the switch with the real state without calling startMock or cancelMock.
            mSwitchMock.setChecked(isMockEnable());
            mSwitchIniting = false;
        }
    }

    protected String getMockText() {
        return getString(R.string.btn_start_mock);
    }

    protected void updateMock(boolean isChecked) {
        if (isChecked) {
            if (!startMock()) {
                // If startMock returns false, unchecking here fires the listener with false, so
                // cancelMock also runs.
                mSwitchMock.setChecked(false);
            }
        } else {
            cancelMock();
        }
    }

    /**
     * Returning false rejects the start and turns the switch back off.
     */
    protected abstract boolean startMock();

    protected abstract void cancelMock();

    protected abstract boolean isMockEnable();

}
