// Stand-in for an outside expandable-sections RecyclerView library that no registry serves. It keeps
// the names its callers use: rows of view type 1000 are section headers, the rows after a header
// (up to the next one) are its section, shown only while that header is expanded.
package expandablerecycler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class ExpandableRecyclerAdapter<T extends ExpandableRecyclerAdapter.ListItem> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER = 1000;

    /** The visible rows. */
    protected List<T> visibleItems = new ArrayList<>();
    private List<T> all = new ArrayList<>();
    private final Set<T> expanded = new HashSet<>();
    private final Context context;
    private int viewMode;

    public ExpandableRecyclerAdapter(Context context) {
        this.context = context;
    }

    public static class ListItem {
        public int itemType;

        public ListItem(int itemType) {
            this.itemType = itemType;
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class ExpandableHeaderViewHolder extends ViewHolder {
        private final ImageView arrow;

        public ExpandableHeaderViewHolder(View itemView, ImageView arrow) {
            super(itemView);
            this.arrow = arrow;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleSection();
                }
            });
        }

        /** Expands or collapses this header's section. */
        protected void toggleSection() {
            int position = getAdapterPosition();
            if (isExpanded(position)) {
                collapse(position, true);
            } else {
                expand(position, true);
            }
            arrow.setRotation(isExpanded(getAdapterPosition()) ? 180 : 0);
        }

        public void bind(int position) {
            arrow.setRotation(isExpanded(position) ? 180 : 0);
        }
    }

    /** 1: one section open at a time. */
    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
    }

    protected View inflate(int layout, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(layout, parent, false);
    }

    /** Sets all rows, every section collapsed. */
    public void setItems(List<T> items) {
        all = items;
        expanded.clear();
        visibleItems = new ArrayList<>();
        for (T item : items) {
            if (item.itemType == TYPE_HEADER) {
                visibleItems.add(item);
            }
        }
        notifyDataSetChanged();
    }

    public boolean isExpanded(int position) {
        return position >= 0 && position < visibleItems.size() && expanded.contains(visibleItems.get(position));
    }

    /** Expands the header at the visible position. */
    public void expand(int position, boolean notify) {
        T header = visibleItems.get(position);
        if (viewMode == 1) {
            for (int i = 0; i < visibleItems.size(); i++) {
                if (isExpanded(i)) {
                    collapse(i, notify);
                }
            }
        }
        position = visibleItems.indexOf(header);
        List<T> section = section(header);
        visibleItems.addAll(position + 1, section);
        expanded.add(header);
        if (notify) {
            notifyItemChanged(position);
            notifyItemRangeInserted(position + 1, section.size());
        }
    }

    private void collapse(int position, boolean notify) {
        T header = visibleItems.get(position);
        int size = section(header).size();
        visibleItems.subList(position + 1, position + 1 + size).clear();
        expanded.remove(header);
        if (notify) {
            notifyItemChanged(position);
            notifyItemRangeRemoved(position + 1, size);
        }
    }

    private List<T> section(T header) {
        List<T> section = new ArrayList<>();
        for (int i = all.indexOf(header) + 1; i < all.size() && all.get(i).itemType != TYPE_HEADER; i++) {
            section.add(all.get(i));
        }
        return section;
    }

    @Override
    public int getItemCount() {
        return visibleItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        return visibleItems.get(position).itemType;
    }
}
