/*
 * Tile for one call participant, inflated from the video item layout. It holds a WebRTC renderer
 * for the stream, a name label, a mic icon and a loading overlay with inviter text. The owner
 * stores the handleId, the click callback and the mic flag on the tile and reads them back; the
 * tile does not act on them itself.
 */
package com.tellefen.android.wgt.video.room;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.tellefen.android.wgt.base.R;

import java.math.BigInteger;

import org.webrtc.SurfaceViewRenderer;

public class CallVideoItem extends RelativeLayout {
    private BigInteger handleId;
    private VideoItemClick itemClick;
    private SurfaceViewRenderer video_view;
    private ImageView iv_mic;
    private TextView tv_username;
    /**
     * Defaults to true and changes only through the setter; it is not derived from the mic icon.
     */
    private boolean isHandleIdMicEnabled = true;

    public boolean isHandleIdMicEnabled() {
        return isHandleIdMicEnabled;
    }

    public void setHandleIdMicEnabled(boolean handleIdMicEnabled) {
        isHandleIdMicEnabled = handleIdMicEnabled;
    }

    private ConstraintLayout layLoading;
    private TextView tvInviterInfo;

    public CallVideoItem(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.activity_call_video_item, this);
        video_view = findViewById(R.id.video_view);
        iv_mic = findViewById(R.id.iv_mic);
        tv_username = findViewById(R.id.tv_username);
        layLoading = findViewById(R.id.layLoading);

        tvInviterInfo = findViewById(R.id.tvInviterInfo);

    }

    public BigInteger getHandleId() {
        return handleId;
    }

    public void setHandleId(BigInteger handleId) {
        this.handleId = handleId;
    }

    public VideoItemClick getItemClick() {
        return itemClick;
    }

    public void setItemClick(VideoItemClick itemClick) {
        this.itemClick = itemClick;
    }

    /**
     * The caller renders into this view; the tile does no setup of the renderer itself.
     */
    public SurfaceViewRenderer getRenderer() {
        return video_view;
    }

    public void SetUsername(String username)
    {
        tv_username.setText(username);
    }

    public String GetUsername()
    {
        return tv_username.getText().toString();
    }

    public ImageView GetAudioIv()
    {
        return iv_mic;
    }

    /**
     * Shows the overlay with its text. HideInviterView uses GONE, so the hidden overlay takes no
     * layout space.
     */
    public void ShowInviterView(String inviterInfo)
    {
        layLoading.setVisibility(VISIBLE);
        tvInviterInfo.setText(inviterInfo);
    }

    public void HideInviterView()
    {
        layLoading.setVisibility(GONE);
    }

    public interface VideoItemClick {
        void click(BigInteger handleId);
    }
}
