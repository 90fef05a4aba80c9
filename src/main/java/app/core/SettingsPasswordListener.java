/*
 * When OK is pressed, compares the typed text with PlayerSettings.settingsPassword. On a match it
 * uses the Player activity stored as the fragment's listener to open the screen picked by
 * actionId. A wrong password or an unlisted actionId opens nothing.
 */
package app.core;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.signage.suatv.r413.local.R;

import uk.org.galrivio.alarms.HeartBeatReceiver;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.SettingsActivity;
import uk.org.galrivio.wizard.ConfigActivity;
import uk.org.galrivio.wizard.LicenceCheckActivity;
import uk.org.galrivio.xmds.PlayerSettings;

/**
 * 设置密码对话框中的"确定"按钮监听。
 * 密码正确时按 actionId 打开对应界面。
 *
 * 构造参数：
 *   fragment — 所属的 PasswordDialogFragment 实例（提供 listener / actionId）
 *   input    — 密码输入 EditText
 */
public final class SettingsPasswordListener implements DialogInterface.OnClickListener {
    public final PasswordDialogFragment fragment;
    public final EditText input;

    public SettingsPasswordListener(PasswordDialogFragment fragment, EditText input) {
        this.fragment = fragment;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface d, int which) {
        String password = input.getText().toString();
        // The stored listener is cast to Player, so a host that is a different ActivityListener
        // fails here with ClassCastException.
        Player player = (Player) this.fragment.listener;
        // The match is exact and case-sensitive, and a null settingsPassword never matches because
        // equals(null) returns false.
        if (password.equals(PlayerSettings.settingsPassword)) {
            int actionId = fragment.actionId;
            if (actionId == R.id.settings) {
                player.startActivity(new Intent(player, SettingsActivity.class));
            } else if (actionId == R.id.licence_check) {
                // Settings starts from the activity context, while the licence check and the
                // wizard start from the application context.
                player.startActivity(new Intent(player.getApplicationContext(), LicenceCheckActivity.class));
            } else if (actionId == R.id.connectWizard) {
                Intent in = new Intent(player.getApplicationContext(), ConfigActivity.class);
                // FLAG_ACTIVITY_SINGLE_TOP reuses a wizard already at the top of the task instead
                // of stacking another.
                in.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                player.startActivity(in);
            } else if (actionId == R.id.system_menu) {
                // Before system settings opens, a heartbeat alarm is scheduled with 15 × 60 × 1000
                // = 900000 ms.
                HeartBeatReceiver.scheduleAlarm(player.getApplicationContext(), 15 * 60 * 1000);
                Intent in2 = new Intent("android.settings.SETTINGS");
                player.startActivityForResult(in2, 0);
            }
        }
    }
}
