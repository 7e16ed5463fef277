/*
 * Groups a card's transactions into collapsible month or billing-cycle sections for a
 * RecyclerView, with a header row per section showing its label and total, and lets rows be
 * opened, long-pressed for a context menu, or checked in selection mode. Calling
 * reloadTransactions fetches the data, and buildRows filters it, splits it into periods, totals
 * each section and reverses the result into the adapter. The view holders read the shared
 * visibleItems list, write check state back through TransactionHelper, and record in headerLabel
 * which section is open so the next rebuild reopens it.
 */
package net.gallelix.managecreditcardinstantly.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.gallelix.creditcardmanager.R;
import net.gallelix.managecreditcardinstantly.ViewTransactionActivity;
import net.gallelix.managecreditcardinstantly.model.CreditCard;
import net.gallelix.managecreditcardinstantly.model.DataStore;
import net.gallelix.managecreditcardinstantly.model.Transaction;
import net.gallelix.managecreditcardinstantly.model.TransactionHelper;
import net.gallelix.managecreditcardinstantly.utils.DateUtils;

/**
 * Each item is either a header row that owns its section's transactions or a single transaction
 * row, told apart by itemType.
 */
public class TransactionAdapter extends expandablerecycler.ExpandableRecyclerAdapter<TransactionAdapter.RowItem> {

    /**
     * ACCUMULATIVE headers show a running total carried across sections, and INDEPENDENT headers
     * show only their own section. For sections summing 100 then 50, the headers read 100 and 150
     * in the first mode and 100 and 50 in the second.
     */
    public enum BalanceMode {
        ACCUMULATIVE,
        INDEPENDENT
    }

    // view types
    private static final int TYPE_HEADER = 1000;
    private static final int TYPE_ROW = 1001;

    // adapter fields
    private CreditCard card;
    /**
     * Zero asks the data store for every category.
     */
    private int categoryId = 0;
    /**
     * A null or empty filter shows every transaction.
     */
    private String filterText;
    /**
     * Label of the header to reopen after a rebuild. It starts as the constructor's typeText.
     */
    private String headerLabel = "";
    private List<Transaction> transactions;

    /**
     * When true, rows show checkboxes instead of opening the detail screen, and rows have no
     * context menu.
     */
    public boolean selectionMode;
    /**
     * Adapter position of the last long-pressed row, read by getSelectedTransaction.
     */
    private int selectedPosition;

    // settings
    private static final String NO_HEADER_LABEL = "[UserContracted]";
    private static final int DISPLAY_MODE_CYCLE = 0;
    /**
     * Cycle mode applies only when a card is set. Any other value, or a null card, groups by
     * calendar month.
     */
    private int displayMode = DISPLAY_MODE_CYCLE;
    private boolean showCredits = true;
    private BalanceMode balanceMode = BalanceMode.ACCUMULATIVE;

    private Context context;
    private int negativeColor;
    private int positiveColor;

    public static class RowItem extends expandablerecycler.ExpandableRecyclerAdapter.ListItem {
        public String headerText;
        public String amountText;
        public Transaction transaction;

        /**
         * Children transactions of the headerText.
         * Set children != null for header.
         * Set children == null for row.
         */
        public List<Transaction> children;
        /**
         * A row reports its own flag. A header is true only if every child is checked, so a header
         * with no children counts as all checked. Any other item type gives false.
         */
        public boolean isAllChecked() {
            if (itemType == TYPE_ROW) {
                return transaction.checked;
            } else if (itemType == TYPE_HEADER) {
                for (Transaction t : children) {
                    if (!t.checked) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }

        public RowItem(String headerText, String amountText, List<Transaction> children) {
            super(TYPE_HEADER);
            this.headerText = headerText;
            this.amountText = amountText;
            this.children = children;
        }

        public RowItem(Transaction transaction) {
            super(TYPE_ROW);
            this.transaction = transaction;
        }
    }

    /**
     * The adapter's context is also used to start activities in RowViewHolder.onClick, so it must
     * be an Activity.
     */
    public TransactionAdapter(Context context, int displayMode, String typeText) {
        super(context);
        this.displayMode = displayMode;
        this.headerLabel = typeText;
        this.context = context;

        negativeColor = ResourcesCompat.getColor(context.getResources(), R.color.colorStatusRed, null);
        positiveColor = ResourcesCompat.getColor(context.getResources(), android.R.color.primary_text_light, null);
    }

    /**
     * Adds the row and adds its amount into the running section total held in sumup.
     */
    private void accumulate(List<RowItem> items, Transaction sumup, Transaction t) {
        items.add(new RowItem(t));
        sumup.amount += t.amount;
    }

    /**
     * Called after a section's rows have already been appended, so the header lands after them and
     * the later reversal moves it above them. Returns true when the label matches headerLabel,
     * marking the section to reopen.
     */
    private boolean addMonthHeader(List<RowItem> items, Transaction sumup, Calendar cal, List<Transaction> children) {
        String headerText;
        if (card != null && displayMode == DISPLAY_MODE_CYCLE) {
            headerText = DateUtils.formatCycleLabel(cal);
        } else {
            // Month labels use US month names in UTC, for example "Mar 2024".
            SimpleDateFormat formatter = new SimpleDateFormat("MMM yyyy", Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            headerText = formatter.format(cal.getTime());
        }

        items.add(new RowItem(headerText, sumup.amountText(false), children));
        // The total is cleared only after it has been written into the header, so in INDEPENDENT
        // mode the next section starts from zero.
        if (balanceMode == BalanceMode.INDEPENDENT) {
            sumup.amount = 0;
        }

        // indicate scroll position
        return headerLabel.equals(headerText);
    }

    private boolean isInPeriod(Transaction transaction, Calendar cycleOrStartCal) {
        if (card != null && displayMode == DISPLAY_MODE_CYCLE) {
            // In cycle mode the period ends at the cycle date, so any transaction on or before
            // that instant belongs to the current section.
            return transaction.date <= cycleOrStartCal.getTimeInMillis();
        } else {
            // In month mode membership is the same calendar month as the tracked calendar.
            return DateUtils.isSameMonth(DateUtils.toCalendar(transaction.date), cycleOrStartCal);
        }
    }

    private List<Transaction> filteredTransactions() {
        // Returns the stored list itself, not a copy, when there is nothing to filter.
        if (filterText == null || filterText.isEmpty()) return transactions;
        String query = filterText.toUpperCase();
        List<Transaction> result = new ArrayList<>();
        for (Transaction t : transactions) {
            // Case-insensitive substring match on either the amount text or the description. For
            // example, "gas" matches a description of "Gas Station".
            if (t.amountText(true).toUpperCase().contains(query) ||
                    t.description(context).toUpperCase().contains(query)) {
                result.add(t);
            }
        }
        return result;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int index) {
        bindItem((ViewHolder) viewHolder, index);
    }

    /**
     * Dispatches on view type. The holder passed in must match it, as made by
     * createItemViewHolder.
     */
    public void bindItem(ViewHolder viewHolder, int index) {
        if (getItemViewType(index) == TYPE_HEADER){
            ((HeaderViewHolder) viewHolder).bind(index);
        } else {
            ((RowViewHolder) viewHolder).bindRow(index);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    /**
     * Any view type other than TYPE_HEADER gets a transaction row layout.
     */
    public ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        if(viewType == TYPE_HEADER) {
            return new HeaderViewHolder(inflate(R.layout.row_transaction_header, parent));
        } else {
            return new RowViewHolder(inflate(R.layout.row_transaction_default, parent));
        }
    }

    public class RowViewHolder extends ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener{
        public TextView dateView;
        public TextView descriptionView;
        public TextView amountView;
        public ImageView categoryIcon;
        public ImageView photoIndicator;
        public View rootLayout;
        public AppCompatCheckBox checkBox;

        public RowViewHolder(View itemView) {
            super(itemView);
            rootLayout = itemView.findViewById(R.id.row_root_layout);
            categoryIcon = (ImageView) itemView.findViewById(R.id.row_category_icon);
            photoIndicator = (ImageView) itemView.findViewById(R.id.row_photo_indicator);
            dateView = (TextView) itemView.findViewById(R.id.row_transaction_date);
            descriptionView = (TextView) itemView.findViewById(R.id.row_transaction_description);
            amountView = (TextView) itemView.findViewById(R.id.row_transaction_amount);
            checkBox = (AppCompatCheckBox) itemView.findViewById(R.id.row_checkbox);
            itemView.setOnClickListener(this);

            // Remember the long-clicked position for the context menu
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning false lets the long press continue on to show the context menu
                    // created in onCreateContextMenu.
                    selectedPosition = getAdapterPosition();
                    return false;
                }
            });

            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCheckChanged(((AppCompatCheckBox) v).isChecked());
                }
            });
        }

        private void applyBackground(boolean checked){
            rootLayout.setBackgroundColor(
                    context.getResources().getColor( checked ? R.color.colorChecked : R.color.colorMaterialGrey200)
            );
        }

        /**
         * The header's aggregate state is taken before and after the change. The header is redrawn
         * only when it flips, such as when the last unchecked child becomes checked.
         */
        private void onCheckChanged(boolean checked){
            int index = findHeaderIndex(getAdapterPosition());
            boolean allCheckedBefore = visibleItems.get(index).isAllChecked();

            applyBackground(checked);
            Transaction transaction = visibleItems.get(getAdapterPosition()).transaction;
            transaction.checked = checked;
            // Persists the new check state at once, so it survives reloads.
            TransactionHelper.update(context, transaction);

            boolean allCheckedAfter = visibleItems.get(index).isAllChecked();
            if(allCheckedBefore != allCheckedAfter){
                TransactionAdapter.this.notifyItemChanged(index);
            }
        }

        private int findHeaderIndex(int rowIndex){
            // Walks back from the row to the nearest header. The loop stops before index 0, which
            // falls back to 0, the first item after reversal.
            for(int index = rowIndex; index > 0; index--){
                if(visibleItems.get(index).itemType == TYPE_HEADER){
                    return index;
                }
            }
            return 0;
        }

        /**
         * A recycled holder may have been bound in the other mode, so both the context menu
         * listener and the checkbox visibility are reset on every bind.
         */
        public void bindRow(int index){
            Transaction t = visibleItems.get(index).transaction;
            if(selectionMode){
                itemView.setOnCreateContextMenuListener(null);
                checkBox.setVisibility(View.VISIBLE);
            }else {
                itemView.setOnCreateContextMenuListener(this);
                checkBox.setVisibility(View.GONE);
            }

            Drawable categoryIconDrawable = t.categoryIcon(context);
            categoryIcon.setImageDrawable(categoryIconDrawable);
            // Show the paperclip indicator when a photo is attached
            if (t.photo != null) {
                photoIndicator.setVisibility(View.VISIBLE);
            } else {
                photoIndicator.setVisibility(View.GONE);
            }
            dateView.setText(t.dateText());
            descriptionView.setText(t.description(context));
            amountView.setText(t.amountText(false));
            if (t.amount < 0) {
                amountView.setTextColor(negativeColor);
            } else {
                amountView.setTextColor(positiveColor);
            }

            // Outside selection mode the background is reset to transparent, so a checked
            // highlight left on a recycled view is cleared.
            if(selectionMode){
                checkBox.setChecked(t.checked);
                applyBackground(t.checked);
            }else {
                rootLayout.setBackgroundColor(context.getResources().getColor(R.color.colorTransparent));
            }
        }

        @Override
        public void onClick(View v) {
            // In selection mode a tap on the row acts like a tap on its checkbox.
            if(selectionMode){
                checkBox.toggle();
                onCheckChanged(checkBox.isChecked());
            }else{
                Transaction t = visibleItems.get(getAdapterPosition()).transaction;
                Intent viewIntent = new Intent(context, ViewTransactionActivity.class);
                viewIntent.putExtra("net.gallelix.managecreditcardinstantly.TRANSACTIONID", t.id);
                Activity activity = (Activity) context;
                // The category icon is shared into the detail screen's transition under the name
                // "tCategoryIcon". The transaction id travels as an intent extra.
                activity.startActivity(viewIntent, ActivityOptionsCompat.
                        makeSceneTransitionAnimation(activity, categoryIcon, "tCategoryIcon").toBundle());
            }

        }

        /**
         * Only the menu entries are created here. The chosen action is handled elsewhere and can
         * use getSelectedTransaction.
         */
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menu.setHeaderTitle(R.string.label_select_action);
            menu.add(0, R.id.action_make_a_copy, 0, R.string.action_make_a_copy);
            menu.add(0, R.id.action_delete, 0, R.string.action_delete);
        }
    }

    /**
     * The header checkbox is visible only in selection mode while the section is expanded.
     */
    public class HeaderViewHolder extends ExpandableHeaderViewHolder {
        /**
         * The section's transactions, set in bind and used by the checkbox listener.
         */
        List<Transaction> rows;
        TextView labelView;
        TextView amountView;
        AppCompatCheckBox headerCheckBox;

        public HeaderViewHolder(View itemView) {
            super(itemView, (ImageView) itemView.findViewById(R.id.header_arrow));
            labelView = (TextView) itemView.findViewById(R.id.header_label);
            amountView = (TextView) itemView.findViewById(R.id.header_amount);
            headerCheckBox = (AppCompatCheckBox) itemView.findViewById(R.id.header_checkbox);
            headerCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean checked = headerCheckBox.isChecked();
                    for(Transaction t: rows){
                        // Only transactions whose state actually changes are written back.
                        if(t.checked != checked){
                            t.checked = checked;
                            TransactionHelper.update(context, t);
                        }
                    }
                    // A full refresh redraws every child row's checkbox and background as well as
                    // the header.
                    TransactionAdapter.this.notifyDataSetChanged();
                }
            });
        }

        private void updateCheckbox(){
            boolean allChecked = visibleItems.get(getAdapterPosition()).isAllChecked();
            headerCheckBox.setChecked(allChecked);
        }

        /**
         * Runs after the base class has toggled, so isExpanded reports the new state.
         */
        @Override
        protected void toggleSection() {
            super.toggleSection();

            // remember the label of the header currently expanded
            if (TransactionAdapter.this.isExpanded(getAdapterPosition())) {
                if(selectionMode) {
                    updateCheckbox();
                    headerCheckBox.setVisibility(View.VISIBLE);
                }
                headerLabel = labelView.getText().toString();
            } else {
                if(selectionMode) {
                    headerCheckBox.setVisibility(View.GONE);
                }
                // NO_HEADER_LABEL means no header is remembered, so buildRows does not scroll to the
                // top.
                headerLabel = NO_HEADER_LABEL;
            }
        }

        /**
         * Labels and amounts come from the RowItem built in addMonthHeader, and the checkbox
         * reflects whether every child is checked.
         */
        @Override
        public void bind(int index) {
            super.bind(index);
            RowItem header = visibleItems.get(index);
            rows = header.children;
            labelView.setText(visibleItems.get(index).headerText);
            amountView.setText(visibleItems.get(index).amountText);
            if(selectionMode && TransactionAdapter.this.isExpanded(index)) {
                updateCheckbox();
                headerCheckBox.setVisibility(View.VISIBLE);
            }else {
                headerCheckBox.setVisibility(View.GONE);
            }
        }
    }

    public String getHeaderLabel() {
        return headerLabel;
    }

    /**
     * If the long-pressed position holds a header, its transaction field is null, and that is what
     * this returns.
     */
    public Transaction getSelectedTransaction() {
        return visibleItems.get(selectedPosition).transaction;
    }

    /**
     * @return whether header totals accumulate over periods or restart for each period
     */
    public BalanceMode getBalanceMode() {
        return balanceMode;
    }

    public boolean getShowCredits() {
        return showCredits;
    }

    /**
     * Takes effect only on the next buildRows call.
     */
    public void setFilter(String filterText) {
        this.filterText = filterText;
    }



    /**
     * Takes effect only on the next buildRows call.
     */
    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    public void setBalanceMode(BalanceMode mode) {
        this.balanceMode = mode;
    }

    public void setShowCredits(boolean showCredits) {
        this.showCredits = showCredits;
    }

    /**
     * Loads the transactions of a card (all cards when null) in a category (all when 0)
     */
    public void reloadTransactions(CreditCard card, int categoryId) {
        // Card and category are kept so that the no-argument reload can repeat the same query.
        this.categoryId = categoryId;
        this.card = card;
        reloadTransactions();
    }

    /**
     * Loads the transactions from the data store and rebuilds the rows
     */
    public void reloadTransactions() {
        DataStore db = DataStore.getInstance();
        transactions = db.getTransactions(card, categoryId);
        buildRows();
    }

    public void clearItems(){
        setItems(new ArrayList<RowItem>());
    }
    /**
     * Rebuilds the item list from the current filter, mode and credit settings without reloading
     * from the store.
     */
    public void buildRows() {
        List<RowItem> items = new ArrayList<>();
        List<Transaction> list = filteredTransactions();
        int headerIndex = -1;
        int offset = -1;
        // A null or empty list leaves the adapter with no items.
        if (list != null && list.size() > 0) {
            // The first transaction anchors the first period, which makes the list's order decide
            // how sections are cut.
            Calendar cycleOrStartCal = DateUtils.toCalendar(list.get(0).date);
            // by default periods start on the day of month of the first transaction
            int day = cycleOrStartCal.get(Calendar.DAY_OF_MONTH);
            // Credit card cycles begin on the card's cycle day, parsed from text, in the first
            // transaction's month.
            if (card != null && displayMode == DISPLAY_MODE_CYCLE) {
                // For credit card, reset Calendar day to cycle day
                day = Integer.parseInt(card.cycleDay);
                cycleOrStartCal = DateUtils.withDay(day, cycleOrStartCal);
            }

            // Accumulate totals for month items
            List<Transaction> children = new ArrayList<>(); // for month or cycle headerText section
            Transaction sumup = new Transaction();
            for (Transaction t : list) {
                // With credits hidden, negative amounts are left out of both the rows and the
                // totals.
                if (!showCredits && t.amount < 0) {
                    continue;
                }
                // Reaching a transaction outside the current period closes the section collected
                // so far. Offset counts the headers added, starting at 0.
                if (!this.isInPeriod(t, cycleOrStartCal)) {
                    // Continuously put transactions into header item until a new header or to the end
                    offset++;
                    if (addMonthHeader(items, sumup, cycleOrStartCal, children)) {
                        // indicate scroll position
                        headerIndex = offset;
                    }
                    children = new ArrayList<>();
                    // Next credit card cycle or next month section
                    while (!this.isInPeriod(t, cycleOrStartCal)) {
                        cycleOrStartCal.add(Calendar.MONTH, 1);
                        DateUtils.clampDay(cycleOrStartCal, day);
                    }
                }
                children.add(t);
                accumulate(items, sumup, t);
            }

            // Add the final section saved in buffer
            offset++;
            if(addMonthHeader(items, sumup, cycleOrStartCal, children)){
                headerIndex = offset;
            }

            // Reversal puts each header above its rows and lists the last-built section first.
            Collections.reverse(items);
            setItems(items);

            // Scroll to the remembered header
            if(headerIndex != -1){
                // Headers were counted in build order, so after reversal the match sits at offset
                // minus headerIndex. With three headers (offsets 0 to 2) and a match at 0, this
                // gives 2.
                expand(offset - headerIndex, false);
            }else if(!headerLabel.equals(NO_HEADER_LABEL)) {
                // Otherwise scroll to the top
                expand(0, false);
            }
        } else {
            // Clears any stale rows when nothing is left to show.
            setItems(items);
        }
    }
}
