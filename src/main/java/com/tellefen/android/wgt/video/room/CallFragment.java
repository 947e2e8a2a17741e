/*
 * Call control panel that inflates the call layout and wires its mic, camera, switch-camera and
 * member tiles to the host activity. It also exposes setters for the shown user name, mic image
 * and member count. The host activity must implement OnCallEvents, because onAttach casts it and
 * every click handler calls through that reference. Mic and camera taps ask the host to toggle,
 * then redraw the tile's icon and label from the returned state; switch and member taps just
 * forward. The setters and getters use fields filled in onCreateView, so they work only after the
 * view has been created.
 */
package com.tellefen.android.wgt.video.room;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.tellefen.android.wgt.base.R;

import java.math.BigInteger;

import org.webrtc.RendererCommon;

/**
 * Fragment for call control.
 */
public class CallFragment extends Fragment  {
  private TextView tvFullDisplay;
  private ImageView ivFullMic;
  private ImageButton  btnInvite;
  private ConstraintLayout layout_mic;
  private ConstraintLayout layout_vid;
  private ConstraintLayout layout_switch;
  private ConstraintLayout layout_group;
  /**
   * Call control interface for container activity.
   */
  public interface OnCallEvents {
    void onCallHangUp();
    void onCameraSwitch();
    void onVideoScalingSwitch(RendererCommon.ScalingType scalingType);
    void onCaptureFormatChange(int width, int height, int framerate);
    boolean onToggleMic();
    boolean onToggleVid();
    void onOpenUserList();
    /**
     * Optional for hosts, since the default body does nothing.
     */
    default void kickUser(BigInteger handleId){};
  }

  private ImageButton toggleMuteButton;
  private ImageButton toggleVidMuteButton;
  private TextView contactView;
  private ConstraintLayout cameraSwitchButton;
  private ImageButton videoScalingButton;
  private TextView captureFormatText;
  private SeekBar captureFormatSlider;
  private OnCallEvents callEvents;
  private RendererCommon.ScalingType scalingType;
  private boolean videoCallEnabled = true;

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View controlView = inflater.inflate(R.layout.fragment_call, container, false);

    tvFullDisplay = controlView.findViewById(R.id.tvFullDisplay);
    ivFullMic = controlView.findViewById(R.id.ivFullMic);
    layout_mic = controlView.findViewById(R.id.layout_mic);
    layout_vid = controlView.findViewById(R.id.layout_vid);
    layout_switch = controlView.findViewById(R.id.layout_switch);
    layout_group = controlView.findViewById(R.id.layout_group);

    layout_mic.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // True means the mic is now on, so the tile shows the mic icon with the mute label. False
        // shows the muted icon with the unmute label, so the label names what the next tap will
        // do.
        boolean mic_enabled = callEvents.onToggleMic();
        ImageView Imgbtn = layout_mic.findViewById(R.id.Imgbtn1);
        TextView tv = layout_mic.findViewById(R.id.tv1);

        if (mic_enabled)
        {
          Imgbtn.setBackgroundResource(R.drawable.ic_mic_white_24dp);
          tv.setText("静音");
        }
        else {
          Imgbtn.setBackgroundResource(R.drawable.ic_mic_off_white_24dp);
          tv.setText("取消静音");
        }
      }
    });

    layout_vid.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Same pattern as the mic tile, driven by the camera state the host returns.
        boolean vid_enabled = callEvents.onToggleVid();
        ImageView Imgbtn = layout_vid.findViewById(R.id.Imgbtn2);
        TextView tv = layout_vid.findViewById(R.id.tv2);

        if (vid_enabled)
        {
          Imgbtn.setBackgroundResource(R.drawable.ic_videocam_black_24dp);

          tv.setText("关摄像头");
        }
        else {
          Imgbtn.setBackgroundResource(R.drawable.ic_videocam_off_black_24dp);
          tv.setText("开摄像头");
        }

      }
    });

    layout_switch.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        callEvents.onCameraSwitch();
      }
    });

    layout_group.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        callEvents.onOpenUserList();
      }
    });

    return controlView;
  }

  public void setUsername(String _username)
  {
    tvFullDisplay.setText(_username);
  }

  public String getUsername()
  {
    return tvFullDisplay.getText().toString();
  }

  public void setMicImageDrawable(Drawable imgDraw)
  {

    ivFullMic.setImageDrawable(imgDraw);
  }

  public Drawable getMicImageDrawable()
  {
    return ivFullMic.getDrawable();
  }

  public void setBtnInviteVisibility(int visible)
  {
    // The controls have no invite button, so there is nothing to show or hide.
    if (btnInvite != null) btnInvite.setVisibility(visible);
  }

  /**
   * Only non-masters are changed: their member tile gets a plain group icon and stops responding
   * to taps, so they cannot open the user list. Masters keep the default tile.
   */
  public void initGroupInfo(boolean isMaster)
  {
    if (!isMaster) {
      ImageView Imgbtn = layout_group.findViewById(R.id.Imgbtn4);
      Imgbtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_group_black_24dp));
      layout_group.setClickable(false);
    }
  }

  /**
   * Writes the member count into the tile label; for example, 3 gives 成员(3).
   */
  public void setGroupInfo(int memberSize)
  {
    TextView tv = layout_group.findViewById(R.id.tv4);
    tv.setText("成员(" + memberSize+")");
  }

  @Override
  public void onStart() {
    super.onStart();

    if (!videoCallEnabled) {
      cameraSwitchButton.setVisibility(View.INVISIBLE);
    }
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Throws ClassCastException here if the host does not implement OnCallEvents, so a wrong host
    // fails at attach rather than at the first click.
    callEvents = (OnCallEvents) activity;
  }
}
