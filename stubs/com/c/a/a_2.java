// Stand-in for an outside expandable-sections RecyclerView library that no registry serves. It keeps
// the names its callers use: rows of view type 1000 are section headers, the rows after a header
// (up to the next one) are its section, shown only while that header is expanded.
package com.c.a;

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

public abstract class a_2<T extends a_2.b> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER = 1000;

    /** The visible rows. */
    protected List<T> c = new ArrayList<>();
    private List<T> all = new ArrayList<>();
    private final Set<T> expanded = new HashSet<>();
    private final Context context;
    private int viewMode;

    public a_2(Context context) {
        this.context = context;
    }

    public static class b {
        public int a;

        public b(int viewType) {
            this.a = viewType;
        }
    }

    public class c extends RecyclerView.ViewHolder {
        public c(View itemView) {
            super(itemView);
        }
    }

    public class a_3 extends c {
        private final ImageView arrow;

        public a_3(View itemView, ImageView arrow) {
            super(itemView);
            this.arrow = arrow;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    A();
                }
            });
        }

        /** Expands or collapses this header's section. */
        protected void A() {
            int position = getAdapterPosition();
            if (d(position)) {
                collapse(position, true);
            } else {
                b(position, true);
            }
            arrow.setRotation(d(getAdapterPosition()) ? 180 : 0);
        }

        public void c(int position) {
            arrow.setRotation(d(position) ? 180 : 0);
        }
    }

    /** 1: one section open at a time. */
    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
    }

    protected View a(int layout, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(layout, parent, false);
    }

    /** Sets all rows, every section collapsed. */
    public void a(List<T> items) {
        all = items;
        expanded.clear();
        c = new ArrayList<>();
        for (T item : items) {
            if (item.a == TYPE_HEADER) {
                c.add(item);
            }
        }
        notifyDataSetChanged();
    }

    public boolean d(int position) {
        return position >= 0 && position < c.size() && expanded.contains(c.get(position));
    }

    /** Expands the header at the visible position. */
    public void b(int position, boolean notify) {
        T header = c.get(position);
        if (viewMode == 1) {
            for (int i = 0; i < c.size(); i++) {
                if (d(i)) {
                    collapse(i, notify);
                }
            }
        }
        position = c.indexOf(header);
        List<T> section = section(header);
        c.addAll(position + 1, section);
        expanded.add(header);
        if (notify) {
            notifyItemChanged(position);
            notifyItemRangeInserted(position + 1, section.size());
        }
    }

    private void collapse(int position, boolean notify) {
        T header = c.get(position);
        int size = section(header).size();
        c.subList(position + 1, position + 1 + size).clear();
        expanded.remove(header);
        if (notify) {
            notifyItemChanged(position);
            notifyItemRangeRemoved(position + 1, size);
        }
    }

    private List<T> section(T header) {
        List<T> section = new ArrayList<>();
        for (int i = all.indexOf(header) + 1; i < all.size() && all.get(i).a != TYPE_HEADER; i++) {
            section.add(all.get(i));
        }
        return section;
    }

    @Override
    public int getItemCount() {
        return c.size();
    }

    @Override
    public int getItemViewType(int position) {
        return c.get(position).a;
    }
}
