/*
 * Handles a dialog button for one of two owners picked by kind: kind 0 dismisses a
 * PasswordDialogFragment's dialog, and every other kind reports completion through the
 * TextureVideoView held by a VideoViewHolder.
 */
package app.core;

import android.content.DialogInterface;

import com.sprylab.android.widget.TextureVideoView;

import app.video.VideoViewHolder;

/**
 * 对话框按钮监听。
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final Object owner;
    public final int kind;

    public DialogClickListener(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: { // 密码对话框 cancel
                PasswordDialogFragment fragment = (PasswordDialogFragment) owner;
                dialog.dismiss();
                fragment.listener.getClass();
                break;
            }
            default: { // 通知视频播放完成
                TextureVideoView videoView = (TextureVideoView) ((VideoViewHolder) owner).view;
                // When p is null no completion is reported; otherwise p receives i.
                if (videoView.p != null) {
                    videoView.p.onCompletion(videoView.i);
                }
                break;
            }
        }
    }
}
