/*
 * Shows each AlertTemplatePair of a caller-owned list as a RecyclerView row whose button is
 * labelled with the pair's name. onBindViewHolder lays the row out by the fixed portraitMode flag
 * and wires listeners that report the holder's current position to the OnItemClicked and
 * OnItemLongClicked callbacks given through the setters. Those callbacks are called with no null
 * check, so the setters must run before any row can be touched. The list is kept by reference, so
 * the caller must notify the adapter after changing it.
 */
package selrero.com.alertpanel.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.List;

import selrero.com.alertpanel.R;
import selrero.com.alertpanel.models.AlertTemplatePair;

public class TemplatePickerAdapter extends RecyclerView.Adapter<TemplatePickerAdapter.MyViewHolder> {

    private OnItemClicked onClick;
    private OnItemLongClicked onLongClick;
    private final boolean portraitMode;
    private final List<AlertTemplatePair> itemList;


    public TemplatePickerAdapter(List<AlertTemplatePair> itemList, boolean portraitMode) {
        this.itemList = itemList;
        this.portraitMode = portraitMode;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.template_recycler_item, parent, false);

        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // In portrait mode the row fills its parent and the button fills the row's width, and no
        // tap listener is set, so only a long press reports anything; otherwise the row keeps its
        // inflated size and a tap reports its position.
        if (portraitMode) {
            ViewGroup.LayoutParams layoutParams = holder.item.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

            ViewGroup.LayoutParams buttonLayoutParams = holder.button.getLayoutParams();
            buttonLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            holder.button.setLayoutParams(buttonLayoutParams);
            holder.item.setLayoutParams(layoutParams);
        } else {
            holder.item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read when the tap happens, not when the row is bound, so it
                    // follows later moves; RecyclerView gives NO_POSITION (-1) if the item has
                    // been removed since.
                    onClick.onItemClick(holder.getAdapterPosition());
                }
            });
        }

        holder.item.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                onLongClick.onItemLongClick(holder.getAdapterPosition());

                // Returning true consumes the long press, so no tap fires after it.
                return true;
            }
        });

        holder.templatePair = itemList.get(position);
        holder.button.setText(holder.templatePair.getName());
    }

    public void setOnClick(OnItemClicked onClick) {
        this.onClick = onClick;
    }

    public void setOnLongClick(OnItemLongClicked onLongClick) {
        this.onLongClick = onLongClick;
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        public AlertTemplatePair templatePair;
        public final Button button, border;
        private final LinearLayout item;

        private MyViewHolder(View view) {
            super(view);

            item = view.findViewById(R.id.templateRecyclerItem);
            button = view.findViewById(R.id.templateRecyclerButton);
            border = view.findViewById(R.id.templateRecyclerBorder);

            view.setTag(this);
        }
    }

    public interface OnItemClicked {
        void onItemClick(int position);
    }

    public interface OnItemLongClicked {
        void onItemLongClick(int position);
    }
}
