/*
 * RecyclerView adapter that shows userItem rows with a name, an avatar, an online badge, an invite
 * button and a checkbox. The adapter itself is the click listener for every row's button and
 * checkbox. onBindViewHolder tags each view with its row's userItem so onClick can read the row
 * back and pass it, together with a ViewName naming the control, to the listener set through
 * setOnItemClickListener.
 */
package com.tellefen.android.wgt.video.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.tellefen.android.wgt.base.R;
import com.tellefen.android.wgt.video.entity.userItem;

import java.util.List;

public class UserListAdapter  extends RecyclerView.Adapter<UserListAdapter.InnerHolder> implements View.OnClickListener {
    private final List<userItem> mData;
    private Context context;
    public UserListAdapter(Context context,List<userItem> lst) {
        this.context = context;
        this.mData = lst;
    }
    @NonNull
    @Override
    public InnerHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with a null root means the root layout params from item_user are not taken
        // from the parent.
        View view = View.inflate(parent.getContext(), R.layout.item_user, null);
        return new InnerHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull UserListAdapter.InnerHolder holder, int position) {
       holder.setData(mData.get(position));
        // The same userItem goes on every view that may report a click, because onClick gets only
        // the View and recovers the row from its tag.
        holder.itemView.setTag(mData.get(position));
        holder.mInviter.setTag(mData.get(position));
        holder.chb.setTag(mData.get(position));
    }

    @Override
    public int getItemCount() {return  mData!=null?mData.size():0;}

    @Override
    public void onClick(View v) {
        userItem obj = (userItem) v.getTag();
        if (mOnItemClickListener != null) {
            // The view id picks the ViewName: btnInviter gives PRACTISE, chb gives CHECKBOX, and
            // any other id gives ITEM.
            if(v.getId()== R.id.btnInviter){
                mOnItemClickListener.onClick(v, ViewName.PRACTISE, obj);
            }else if(v.getId()== R.id.chb){
                mOnItemClickListener.onClick(v, ViewName.CHECKBOX, obj);
            }else{
                mOnItemClickListener.onClick(v, ViewName.ITEM, obj);
            }

        }
    }

    public class InnerHolder extends RecyclerView.ViewHolder {
        private ImageView mHead;
        private TextView mName;
        private TextView mStatus;
        private ImageButton mInviter;
        private CheckBox chb;

        public InnerHolder(@NonNull View itemView) {
            super(itemView);
            chb = itemView.findViewById(R.id.chb);
            mHead = itemView.findViewById(R.id.ivHead);
            mName = itemView.findViewById(R.id.tvName);
            mStatus = itemView.findViewById(R.id.tvStatus);
            mInviter = itemView.findViewById(R.id.btnInviter);
            // Listeners are attached once per holder rather than on each bind, since the row is
            // resolved from the tag at click time.
            mInviter.setOnClickListener(UserListAdapter.this);
            chb.setOnClickListener(UserListAdapter.this);
        }

        public void setData(userItem item) {
            mName.setText(item.name);
            // Glide shows the person drawable when head is null (fallback) and when loading fails
            // (error).
            Glide.with(context).load(item.head)
                    .error(R.drawable.person)
                    .fallback(R.drawable.person)
                    .into(mHead);
                // Both branches set text and background, because recycled holders keep whatever
                // the previous row left.
                if(item.isonline){
                    mStatus.setText("在线");
                    mStatus.setBackground(context.getResources().getDrawable(R.drawable.status_on_shape));
                }else{
                    mStatus.setText("离线");
                    mStatus.setBackground(context.getResources().getDrawable(R.drawable.status_off_shape));
                }
            // The invite button and checkbox appear only for an online user with existroom false;
            // the checkbox becomes INVISIBLE and keeps its space, while the button is GONE.
            if(!item.existroom && item.isonline){
                mInviter.setVisibility(View.VISIBLE);
                chb.setVisibility(View.VISIBLE);
            }else{
                mInviter.setVisibility(View.GONE);
                chb.setVisibility(View.INVISIBLE);
            }

        }
    }

    /**
     * RecyclerView item点击监听
     */
    public interface OnRecyclerViewItemClickListener {
        void onClick(View view, UserListAdapter.ViewName viewName, userItem obj);
    }

    public enum ViewName {
        ITEM,
        PRACTISE,
        CHECKBOX,
    }

    /**
     * Stays null until setOnItemClickListener is called; onClick drops clicks while it is null.
     */
    private OnRecyclerViewItemClickListener mOnItemClickListener = null;

    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

}
