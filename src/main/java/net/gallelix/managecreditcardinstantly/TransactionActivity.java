/*
 * Shows the transactions of every credit card, or of the one picked in the app bar spinner,
 * narrowed to a category picked in a single-choice dialog, on a screen with a navigation drawer.
 * The spinner and the dialog both pass selectedCreditCard and the selected category id to
 * transactionAdapter.reloadTransactions. updateEmptyState then switches between the list and the
 * empty message, and the option items are shown or hidden again. Broadcast receivers registered in
 * onCreate only raise flags; onResume reads them and rebuilds the spinner, the category dialog or
 * the list, so edits made on other screens appear when this one comes back to the front. The
 * grouping mode is read from and saved to default shared preferences under "GroupMode".
 */
package net.gallelix.managecreditcardinstantly;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.gallelix.creditcardmanager.R;
import net.gallelix.managecreditcardinstantly.model.Category;
import net.gallelix.managecreditcardinstantly.model.CreditCard;
import net.gallelix.managecreditcardinstantly.model.DataStore;
import net.gallelix.managecreditcardinstantly.model.Transaction;
import net.gallelix.managecreditcardinstantly.model.TransactionHelper;
import net.gallelix.managecreditcardinstantly.view.TransactionAdapter;

public class TransactionActivity extends AppCompatActivity
  implements NavigationView.OnNavigationItemSelectedListener
{
  private RecyclerView recyclerView;
  private TextView emptyView;
  private FloatingActionButton fab;
  private TransactionAdapter transactionAdapter;
  private Spinner creditCardSpinner;
  private NavigationView navigationView;
  /**
   * Null means the spinner is on its first entry, so transactions of all cards are listed.
   */
  private CreditCard selectedCreditCard;
  /**
   * Spinner position of the previous selection, kept so the listener can tell a move from the
   * "all" entry to a card apart from a move between two cards.
   */
  private int selectedSpinnerPosition = 0;
  private MenuItem filterItem;
  private MenuItem viewCardItem;
  private MenuItem deleteTransactionsItem;
  private MenuItem toggleGroupItem;
  private MenuItem sumGroupItem;
  private MenuItem sumAccumulativeItem;
  private MenuItem hideCreditItem;
  private MenuItem showCreditItem;
  private MenuItem reconcileItem;
  private MenuItem searchItem;
  private AlertDialog filterDialog;
  private BroadcastReceiver dataReceiver;
  private BroadcastReceiver currencyReceiver;
  /**
   * Set by dataReceiver and currencyReceiver and cleared by reloadTransactions; onResume reloads
   * the list only while it is true.
   */
  private boolean dataUpdated;
  /**
   * Parallel to the entries of the category dialog: index 0 holds 0 for "all", then one id per
   * stored category, and the last entry holds -1 for "other".
   */
  private List<Integer> categoryIds;
  /**
   * Index into categoryIds of the checked dialog entry, not a category id.
   */
  private int selectedCategoryIndex = 0;
  private Toast toast;
  /**
   * 0 or 1, flipped by the toggle item; 0 pairs with the statement-grouping message and the
   * ACCUMULATIVE balance mode, 1 with the month-grouping message and the INDEPENDENT balance mode.
   */
  private int groupMode = 0;
  private BroadcastReceiver coreDataReceiver;
  /**
   * Raised by coreDataReceiver; when set, onResume rebuilds the spinner, the options menu, the
   * category dialog and the list.
   */
  private boolean coreDataUpdated;
  private BroadcastReceiver categoryDataReceiver;
  /**
   * Raised by categoryDataReceiver; when set, onResume rebuilds the category dialog and reloads
   * the list.
   */
  private boolean categoryDataUpdated;

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_transaction);
    // groupMode must be loaded before initRecyclerView, which passes it to the TransactionAdapter
    // constructor.
    this.groupMode = PreferenceManager.getDefaultSharedPreferences(this).getInt("GroupMode", 0);
    // The order of these calls matters: the spinner is created here before selectInitialCreditCard
    // selects an entry, and initViews assigns fab and emptyView before initRecyclerView calls
    // updateEmptyState, which uses both.
    initToolbarAndDrawer();
    initViews();
    initRecyclerView(savedInstanceState);
    selectInitialCreditCard();
    registerReceivers();
  }

  private void initViews() {
    this.emptyView = ((TextView)findViewById(R.id.empty_view));
    this.fab = ((FloatingActionButton)findViewById(R.id.fab));
    this.fab.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        Intent intent = new Intent(TransactionActivity.this, AddUpdateTransactionActivity.class);
        if (TransactionActivity.this.selectedCreditCard != null) {
          // The new transaction screen gets the card shown here; when all cards are listed, no id
          // is passed.
          intent.putExtra("net.gallelix.managecreditcardinstantly.CREDITCARDID", TransactionActivity.this.selectedCreditCard.id);
        }
        TransactionActivity.this.startActivity(intent);
      }
    });
  }

  private void initRecyclerView(Bundle savedInstanceState) {
    this.recyclerView = ((RecyclerView)findViewById(R.id.transaction_recycler_view));

    // Registers the data observer before the adapter is attached, so the first changes it reports
    // already reach showFab.
    this.recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

    this.recyclerView.setHasFixedSize(true);

    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(layoutManager);

    String expandedHeaderLabel = "";
    if (savedInstanceState != null) {
      // Restores the header label saved in onSaveInstanceState, so a recreated screen reopens the
      // same expanded group; on a first start the empty string is passed.
      expandedHeaderLabel = savedInstanceState.getString("net.gallelix.managecreditcardinstantly.EXPANDEDHEADERLABEL", "");
    }

    this.transactionAdapter = new TransactionAdapter(this, this.groupMode, expandedHeaderLabel);
    this.transactionAdapter.setViewMode(1);

    RecyclerView.AdapterDataObserver dataObserver = new TransactionDataObserver();
    this.transactionAdapter.registerAdapterDataObserver(dataObserver);

    this.recyclerView.setAdapter(this.transactionAdapter);

    registerForContextMenu(this.recyclerView);

    // Runs before any card is selected, so with no cards stored the adapter is cleared and the
    // empty message is shown at once.
    updateEmptyState();
  }

  /**
   * Reconcile mode hides the action bar and switches the adapter into selection mode;
   * onBackPressed leaves it again. notifyDataSetChanged makes every row bind again under the new
   * mode.
   */
  private void setReconcileMode(boolean reconcileMode)
  {
    if (reconcileMode) {
      getSupportActionBar().hide();
      this.transactionAdapter.selectionMode = true;
    } else {
      getSupportActionBar().show();
      this.transactionAdapter.selectionMode = false;
    }

    this.transactionAdapter.notifyDataSetChanged();
  }

  /**
   * Spinner entry 0 is "all transactions", so card positions are shifted by one: a card at store
   * position 2 becomes spinner entry 3. A missing extra gives -1; when getCreditCardPosition then
   * returns -1, the spinner keeps its current entry.
   */
  private void selectInitialCreditCard() {
    Intent intent = getIntent();
    int creditCardId = intent.getIntExtra("net.gallelix.managecreditcardinstantly.CREDITCARDID", -1);

    int position = DataStore.getInstance().getCreditCardPosition(creditCardId);
    if (position != -1)
      this.creditCardSpinner.setSelection(position + 1);
  }

  private void initToolbarAndDrawer() {
    Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    DrawerLayout drawer = (DrawerLayout)findViewById(R.id.drawer_layout);
    ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

    if (drawer != null) {
      drawer.addDrawerListener(toggle);
    }
    toggle.syncState();

    this.navigationView = ((NavigationView)findViewById(R.id.nav_view));
    if (this.navigationView != null) {
      this.navigationView.setNavigationItemSelectedListener(this);
    }

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle("");
      actionBar.setCustomView(R.layout.app_bar_header);
      actionBar.setDisplayShowCustomEnabled(true);
    }

    this.creditCardSpinner = ((Spinner)findViewById(R.id.app_bar_spinner));
    setupCreditCardSpinner();

    buildCategoryDialog();
  }

  private void buildCategoryDialog() {
    // On the first build categoryIds is still null, so the id falls back to 0 ("all"). That keeps
    // the emptyView branch below from running before initViews has assigned emptyView.
    int selectedCategoryId = this.categoryIds == null ? 0 : getSelectedCategoryId();
    List<String> categoryNames = new ArrayList<>();
    this.categoryIds = new ArrayList<>();

    categoryNames.add(getString(R.string.category_all));
    this.categoryIds.add(0);
    for (Category category : DataStore.getInstance().getCategories()) {
      categoryNames.add(category.getDisplayName(this));
      this.categoryIds.add(category.id);
    }
    categoryNames.add(getString(R.string.category_other));
    this.categoryIds.add(-1);
    // The selected category stays checked when the dialog is rebuilt; once it is gone, "all" is.
    this.selectedCategoryIndex = Math.max(0, this.categoryIds.indexOf(selectedCategoryId));
    // The checked category vanished and the filter fell back to "all", so the empty message is
    // reset to the general wording.
    if ((this.selectedCategoryIndex == 0) && (selectedCategoryId != 0))
      this.emptyView.setText(getString(R.string.message_no_transaction_available));

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setSingleChoiceItems(categoryNames.toArray(new CharSequence[categoryNames.size()]), this.selectedCategoryIndex, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which) {
        // Picking the entry that is already checked only closes the dialog, with no reload.
        if (which != TransactionActivity.this.selectedCategoryIndex) {
          // The empty message changes only when the filter moves between "all" and a specific
          // category; moving from one category to another keeps the category wording already set.
          if ((which != 0) && (TransactionActivity.this.selectedCategoryIndex == 0))
            TransactionActivity.this.emptyView.setText(TransactionActivity.this.getString(R.string.message_no_transaction_for_category));
          else if (which == 0) {
            TransactionActivity.this.emptyView.setText(TransactionActivity.this.getString(R.string.message_no_transaction_available));
          }
          TransactionActivity.this.selectedCategoryIndex = which;
          TransactionActivity.this.transactionAdapter.reloadTransactions(TransactionActivity.this.selectedCreditCard, TransactionActivity.this.getSelectedCategoryId());
          TransactionActivity.this.updateEmptyState();
        }
        dialog.dismiss();
      }
    });
    this.filterDialog = builder.create();
  }

  private int getSelectedCategoryId()
  {
    return this.categoryIds.get(this.selectedCategoryIndex);
  }

  /**
   * Entry 0 is the "all transactions" label and entry n is the card at store position n - 1.
   * Selecting an entry updates the balance and credit settings, reloads the list and re-evaluates
   * the option items. The listener uses transactionAdapter, which onCreate creates only after this
   * method has run.
   */
  private void setupCreditCardSpinner() {
    if (this.creditCardSpinner != null) {
      List<String> spinnerItems = new ArrayList<>();
      spinnerItems.add(getString(R.string.label_all_transactions));

      for (CreditCard creditCard : DataStore.getInstance().getCreditCards()) {
        spinnerItems.add(creditCard.getName());
      }

      ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, spinnerItems);

      dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

      this.creditCardSpinner.setAdapter(dataAdapter);
      this.creditCardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
      {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
          // Listing all cards always uses INDEPENDENT balances with credits shown.
          if (position == 0) {
            TransactionActivity.this.selectedCreditCard = null;
            TransactionActivity.this.transactionAdapter.setBalanceMode(TransactionAdapter.BalanceMode.INDEPENDENT);
            TransactionActivity.this.transactionAdapter.setShowCredits(true);
          } else {
            TransactionActivity.this.selectedCreditCard = DataStore.getInstance().getCreditCard(position - 1);

            // Balance mode and credit visibility are reset only when coming from the "all" entry.
            // Example: moving from entry 0 to entry 2 selects the card at store position 1 and
            // sets ACCUMULATIVE when groupMode is 0; moving on to entry 3 keeps whatever modes the
            // user last chose.
            if (TransactionActivity.this.selectedSpinnerPosition == 0) {
              TransactionActivity.this.transactionAdapter.setBalanceMode(
                TransactionActivity.this.groupMode == 0 ?
                TransactionAdapter.BalanceMode.ACCUMULATIVE :
                TransactionAdapter.BalanceMode.INDEPENDENT);
              TransactionActivity.this.transactionAdapter.setShowCredits(true);
            }
          }

          // Stored before reloading, so the next selection compares against this entry.
          TransactionActivity.this.selectedSpinnerPosition = position;
          TransactionActivity.this.transactionAdapter.reloadTransactions(TransactionActivity.this.selectedCreditCard, TransactionActivity.this.getSelectedCategoryId());
          TransactionActivity.this.updateEmptyState();
          // Called directly with a null menu; onPrepareOptionsMenu does not use its argument and
          // works on the cached items instead.
          TransactionActivity.this.onPrepareOptionsMenu(null);
        }

        public void onNothingSelected(AdapterView<?> parent)
        {
        }
      });
    }
  }

  /**
   * Each receiver only raises a flag that onResume handles. The receivers stay registered until
   * onDestroy, so broadcasts sent while another screen is in front are still recorded.
   */
  private void registerReceivers()
  {
    this.coreDataReceiver = new BroadcastReceiver() {
      public void onReceive(Context context, Intent intent) {
        TransactionActivity.this.coreDataUpdated = true;
      }
    };
    IntentFilter coreDataFilter = new IntentFilter("net.gallelix.managecreditcardinstantly.custombroadcast.COREDATAUPDATED");
    registerReceiver(this.coreDataReceiver, coreDataFilter);

    this.categoryDataReceiver = new BroadcastReceiver() {
      public void onReceive(Context context, Intent intent) {
        TransactionActivity.this.categoryDataUpdated = true;
      }
    };
    IntentFilter categoryDataFilter = new IntentFilter("net.gallelix.managecreditcardinstantly.custombroadcast.CATEGORYDATAUPDATED");
    registerReceiver(this.categoryDataReceiver, categoryDataFilter);

    this.dataReceiver = new BroadcastReceiver() {
      public void onReceive(Context context, Intent intent) {
        // When all cards are listed, every data broadcast counts; otherwise only one whose card id
        // extra matches the selected card. A broadcast without the extra reads as -1.
        if ((TransactionActivity.this.selectedCreditCard == null) ||
          (intent.getIntExtra("net.gallelix.managecreditcardinstantly.CREDITCARDID", -1) == TransactionActivity.this.selectedCreditCard.id))
          TransactionActivity.this.dataUpdated = true;
      }
    };
    IntentFilter dataFilter = new IntentFilter("net.gallelix.managecreditcardinstantly.custombroadcast.DATAUPDATED");
    registerReceiver(this.dataReceiver, dataFilter);

    this.currencyReceiver = new BroadcastReceiver()
    {
      public void onReceive(Context context, Intent intent)
      {
        // A currency symbol change affects how every amount is shown, so the list is marked for
        // reload whatever card is selected.
        TransactionActivity.this.dataUpdated = true;
      }
    };
    IntentFilter currencyFilter = new IntentFilter("net.gallelix.managecreditcardinstantly.custombroadcast.CURRENCYSYMBOLUPDATED");
    registerReceiver(this.currencyReceiver, currencyFilter);
  }

  /**
   * Each receiver field is set to null after it is unregistered, so a second call unregisters
   * nothing twice.
   */
  private void unregisterReceivers() {
    if (this.coreDataReceiver != null) {
      unregisterReceiver(this.coreDataReceiver);
      this.coreDataReceiver = null;
    }
    if (this.categoryDataReceiver != null) {
      unregisterReceiver(this.categoryDataReceiver);
      this.categoryDataReceiver = null;
    }
    if (this.dataReceiver != null) {
      unregisterReceiver(this.dataReceiver);
      this.dataReceiver = null;
    }
    if (this.currencyReceiver != null) {
      unregisterReceiver(this.currencyReceiver);
      this.currencyReceiver = null;
    }
  }

  protected void onDestroy()
  {
    super.onDestroy();
    unregisterReceivers();
  }

  @Override
  public boolean onNavigationItemSelected(MenuItem item)
  {
    // Stays null for unhandled items such as the transactions entry itself; in that case the
    // drawer only closes.
    Runnable runnable = null;

    int id = item.getItemId();

    if (id == R.id.nav_credit_card)
    {
      runnable = new Runnable()
      {
        public void run() {
          Intent intent = new Intent(TransactionActivity.this, MainActivity.class);
          TransactionActivity.this.startActivity(intent);
        }
      };
    }
    else if (id == R.id.nav_settings)
    {
      runnable = new Runnable()
      {
        public void run() {
          Intent intent = new Intent(TransactionActivity.this, SettingsActivity.class);
          TransactionActivity.this.startActivity(intent);
        }
      };
    }
    else if (id == R.id.nav_info)
    {
      runnable = new Runnable()
      {
        public void run() {
          AlertDialog.Builder builder = new AlertDialog.Builder(TransactionActivity.this);
          builder.setTitle(R.string.label_important_concepts).setMessage(R.string.message_important_concepts).setPositiveButton(android.R.string.ok, null);

          builder.create().show();
        }
      };
    }
    else if (id == R.id.nav_feedback) {
      runnable = new Runnable()
      {
        public void run() {
          MainActivity.sendFeedback(TransactionActivity.this);
        }
      };
    }
    else if (id == R.id.nav_about) {
      runnable = new Runnable()
      {
        public void run() {
          AboutDialogFragment dialogFragment = new AboutDialogFragment();
          dialogFragment.show(TransactionActivity.this.getSupportFragmentManager(), "about");
        }
      };
    }

    DrawerLayout drawer = (DrawerLayout)findViewById(R.id.drawer_layout);
    if (drawer != null) {
      drawer.closeDrawer(GravityCompat.START);

      if (runnable != null)
      {
        // The chosen action runs 200 ms after the drawer starts closing. If the drawer layout is
        // missing, the drawer is not closed and the action is never posted.
        new Handler().postDelayed(runnable, 200L);
      }
    }

    // Returning true marks the tapped entry as selected in the drawer.
    return true;
  }

  protected void onResume() {
    super.onResume();

    if (this.navigationView != null) {
      // Marks this screen's entry again when returning from a screen opened through the drawer.
      this.navigationView.setCheckedItem(R.id.nav_transaction);
    }

    // The three checks are ordered from widest to narrowest. A core update also rebuilds the
    // categories and reloads the list, and clears categoryDataUpdated and dataUpdated on the way,
    // so the later checks are skipped and the list reloads once.
    if (this.coreDataUpdated) {
      refreshAfterCoreDataUpdate();
    }

    if (this.categoryDataUpdated) {
      refreshAfterCategoryUpdate();
    }

    if (this.dataUpdated)
      reloadTransactions();
  }

  /**
   * Rebuilding the spinner gives it a new adapter for the current cards, and invalidateOptionsMenu
   * lets onCreateOptionsMenu inflate or leave out the menu now that the card count may have
   * changed.
   */
  private void refreshAfterCoreDataUpdate()
  {
    setupCreditCardSpinner();
    invalidateOptionsMenu();
    refreshAfterCategoryUpdate();

    this.coreDataUpdated = false;
  }

  private void refreshAfterCategoryUpdate() {
    // The dialog is rebuilt before the reload, so getSelectedCategoryId reads the index as
    // adjusted for the new category list.
    buildCategoryDialog();
    reloadTransactions();

    this.categoryDataUpdated = false;
  }

  private void reloadTransactions() {
    // Reloads with the current card and category, refreshes the list and empty views, and clears
    // the pending data flag.
    this.transactionAdapter.reloadTransactions(this.selectedCreditCard, getSelectedCategoryId());
    updateEmptyState();

    this.dataUpdated = false;
  }

  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Any result but RESULT_OK for request 1 shows the verification failure message and closes
    // this screen.
    if ((requestCode == 1) &&
      (resultCode != RESULT_OK)) {
      Toast.makeText(this, R.string.message_verify_pattern_fail, Toast.LENGTH_SHORT).show();
      finish();
    }
  }

  public boolean onCreateOptionsMenu(Menu menu)
  {
    // With no cards the menu stays empty and every cached item stays null; onPrepareOptionsMenu
    // detects that through filterItem and returns early.
    if (DataStore.getInstance().getCreditCardCount() > 0) {
      getMenuInflater().inflate(R.menu.activity_transaction, menu);

      this.filterItem = menu.findItem(R.id.action_filter);
      this.viewCardItem = menu.findItem(R.id.action_view_credit_card);
      this.deleteTransactionsItem = menu.findItem(R.id.action_delete_transactions);
      this.toggleGroupItem = menu.findItem(R.id.action_toggle_group_mode);
      // Must come after toggleGroupItem is looked up, since updateGroupModeIcon sets the icon on
      // that field.
      updateGroupModeIcon();
      this.hideCreditItem = menu.findItem(R.id.action_hide_credit_transactions);
      this.showCreditItem = menu.findItem(R.id.action_show_credit_transactions);
      this.sumGroupItem = menu.findItem(R.id.action_show_sum_group);
      this.sumAccumulativeItem = menu.findItem(R.id.action_show_sum_accumulative);
      this.reconcileItem = menu.findItem(R.id.action_reconcile_mode);
      this.searchItem = menu.findItem(R.id.action_search);

      SearchView searchView = (SearchView)this.searchItem.getActionView();

      // Lets the expanded search field take the full toolbar width.
      searchView.setMaxWidth(Integer.MAX_VALUE);

      searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
      {
        @Override
        public boolean onQueryTextSubmit(String query)
        {
          // Returning false leaves submit handling to the SearchView; filtering already happens on
          // every text change below.
          return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
          // Each keystroke sets the adapter's text filter and rebuilds its rows without reloading
          // from the data store.
          TransactionActivity.this.transactionAdapter.setFilter(newText);
          TransactionActivity.this.transactionAdapter.buildRows();

          return true;
        }
      });
    }

    return true;
  }

  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
    case R.id.action_filter:
      this.filterDialog.show();

      return true;
    case R.id.action_view_credit_card:
      Intent intent = new Intent(this, ViewCreditCardActivity.class);
      // This item is visible only while a card is selected (see onPrepareOptionsMenu), so
      // selectedCreditCard is set whenever it can be tapped.
      intent.putExtra("net.gallelix.managecreditcardinstantly.CREDITCARDID", this.selectedCreditCard.id);
      startActivity(intent);

      return true;
    case R.id.action_delete_transactions:
      AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(this);
      confirmBuilder.setMessage(getString(R.string.message_confirm_delete_all_transactions)).setPositiveButton(getString(R.string.action_delete), new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which) {
          DataStore.getInstance().deleteAllTransactions(TransactionActivity.this.selectedCreditCard.id);

          Toast.makeText(TransactionActivity.this, R.string.message_delete_all_transactions_success, Toast.LENGTH_SHORT).show();

          // The DATAUPDATED broadcast carries the card id to other screens; the direct reload
          // updates this list without waiting for onResume.
          Intent broadcastIntent = new Intent("net.gallelix.managecreditcardinstantly.custombroadcast.DATAUPDATED");
          broadcastIntent.putExtra("net.gallelix.managecreditcardinstantly.CREDITCARDID", TransactionActivity.this.selectedCreditCard.id);
          TransactionActivity.this.sendBroadcast(broadcastIntent);

          TransactionActivity.this.reloadTransactions();
        } } ).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which) {
        }
      });
      confirmBuilder.create().show();

      return true;
    case R.id.action_toggle_group_mode:
      // Toggles between 0 and 1 and sets the adapter's display mode, the header icon and the
      // balance mode to match, then shows credits again and rebuilds the rows.
      this.groupMode = (this.groupMode == 0 ? 1 : 0);

      this.transactionAdapter.setDisplayMode(this.groupMode);
      updateGroupModeIcon();

      this.transactionAdapter.setBalanceMode(this.groupMode == 0 ?
        TransactionAdapter.BalanceMode.ACCUMULATIVE :
        TransactionAdapter.BalanceMode.INDEPENDENT);
      this.transactionAdapter.setShowCredits(true);
      this.transactionAdapter.buildRows();

      // A single Toast is reused, so tapping the toggle quickly replaces its text instead of
      // queuing several messages.
      if (this.toast == null)
        this.toast = Toast.makeText(this, this.groupMode == 0 ? R.string.message_transactions_group_by_statement : R.string.message_transactions_group_by_month, Toast.LENGTH_LONG);
      else
        this.toast.setText(this.groupMode == 0 ? R.string.message_transactions_group_by_statement : R.string.message_transactions_group_by_month);
      this.toast.show();

      // Saved with apply, so onCreate starts in the same grouping mode next time.
      SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
      editor.putInt("GroupMode", this.groupMode);
      editor.apply();

      return true;
    // These four items come in pairs of opposites: each switches a balance mode or credit
    // visibility, rebuilds the rows and re-evaluates the menu, so only the item for the other
    // state stays visible.
    case R.id.action_show_sum_group:
      this.transactionAdapter.setBalanceMode(TransactionAdapter.BalanceMode.INDEPENDENT);
      this.transactionAdapter.buildRows();
      onPrepareOptionsMenu(null);

      return true;
    case R.id.action_show_sum_accumulative:
      this.transactionAdapter.setBalanceMode(TransactionAdapter.BalanceMode.ACCUMULATIVE);
      this.transactionAdapter.buildRows();
      onPrepareOptionsMenu(null);

      return true;
    case R.id.action_hide_credit_transactions:
      this.transactionAdapter.setShowCredits(false);
      this.transactionAdapter.buildRows();
      onPrepareOptionsMenu(null);

      return true;
    case R.id.action_show_credit_transactions:
      this.transactionAdapter.setShowCredits(true);
      this.transactionAdapter.buildRows();
      onPrepareOptionsMenu(null);

      return true;
    case R.id.action_reconcile_mode:
      setReconcileMode(true);

      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  private void updateGroupModeIcon()
  {
    this.toggleGroupItem.setIcon(ResourcesCompat.getDrawable(getResources(), this.groupMode == 0 ? R.drawable.ic_receipt_white_24dp : R.drawable.ic_event_note_white_24dp, null));
  }

  /**
   * Shows or hides the cached option items from the current card, adapter state and row count.
   * With no rows every toggle-style item is hidden. Example: credits shown with 3 rows makes "hide
   * credits" visible and "show credits" hidden; with 0 rows both are hidden.
   */
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // filterItem is null until the menu has been inflated with at least one card stored, and the
    // spinner listener can call this method before that.
    if (this.filterItem == null) {
      return false;
    }
    if (DataStore.getInstance().getCreditCardCount() > 0) {
      boolean hasTransaction = this.transactionAdapter.getItemCount() > 0;

      // The group toggle, view-card and delete-all items apply to a single card only, so they are
      // hidden while all cards are listed.
      if (this.selectedCreditCard == null) {
        this.toggleGroupItem.setVisible(false);
        this.viewCardItem.setVisible(false);

        this.deleteTransactionsItem.setVisible(false);
      } else {
        this.toggleGroupItem.setVisible(true);
        this.viewCardItem.setVisible(true);

        this.deleteTransactionsItem.setVisible(hasTransaction);
      }

      if (this.transactionAdapter.getShowCredits()) {
        this.hideCreditItem.setVisible(hasTransaction);
        this.showCreditItem.setVisible(false);
      } else {
        this.hideCreditItem.setVisible(false);
        this.showCreditItem.setVisible(hasTransaction);
      }

      if (this.transactionAdapter.getBalanceMode() == TransactionAdapter.BalanceMode.ACCUMULATIVE) {
        this.sumGroupItem.setVisible(hasTransaction);
        this.sumAccumulativeItem.setVisible(false);
      } else {
        this.sumGroupItem.setVisible(false);
        this.sumAccumulativeItem.setVisible(hasTransaction);
      }

      if ("free".equals("pro")) {
        this.reconcileItem.setVisible(hasTransaction);
        this.searchItem.setVisible(hasTransaction);
      } else {
        this.reconcileItem.setVisible(false);
        this.searchItem.setVisible(false);
      }
    }

    return true;
  }

  public boolean onContextItemSelected(MenuItem item) {
    Transaction selectedTransaction;
    try {
      // Any exception while reading the long-pressed transaction is shown as a toast and the item
      // falls through to the default handling.
      selectedTransaction = this.transactionAdapter.getSelectedTransaction();
    } catch (Exception e) {
      Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
      return super.onContextItemSelected(item);
    }

    if (selectedTransaction == null) {
      return super.onContextItemSelected(item);
    }

    switch (item.getItemId()) {
    case R.id.action_make_a_copy:
      TransactionHelper.copyTransaction(this, selectedTransaction);
      break;
    case R.id.action_delete:
      AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(this);
      confirmBuilder.setMessage(getString(R.string.message_confirm_delete_transaction)).setPositiveButton(getString(R.string.action_delete), new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which) {
          // The list reloads only when TransactionHelper reports that the deletion succeeded.
          if (TransactionHelper.deleteTransaction(TransactionActivity.this, selectedTransaction))
            TransactionActivity.this.reloadTransactions();
        }
      }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
        }
      });
      confirmBuilder.create().show();
    }

    return super.onContextItemSelected(item);
  }

  /**
   * Back first closes an open drawer, then leaves reconcile mode, and only otherwise leaves the
   * screen.
   */
  public void onBackPressed() {
    DrawerLayout drawer = (DrawerLayout)findViewById(R.id.drawer_layout);
    if ((drawer != null) && (drawer.isDrawerOpen(GravityCompat.START))) {
      drawer.closeDrawer(GravityCompat.START);
    } else if ((this.transactionAdapter != null) && (this.transactionAdapter.selectionMode))
      setReconcileMode(false);
    else
      super.onBackPressed();
  }

  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    if (this.transactionAdapter != null)
      outState.putString("net.gallelix.managecreditcardinstantly.EXPANDEDHEADERLABEL", this.transactionAdapter.getHeaderLabel());
  }

  private void showFab() {
    // Slides the button back to its resting vertical offset over 200 ms.
    this.fab.animate().translationY(0.0F).setInterpolator(new DecelerateInterpolator()).setDuration(200L);
  }

  private void updateEmptyState() {
    // With no cards stored the add button is hidden and the adapter cleared, so the empty message
    // below is shown.
    if (DataStore.getInstance().getCreditCardCount() > 0)
      this.fab.show();
    else {
      this.fab.hide();
      this.transactionAdapter.clearItems();
    }

    if (this.transactionAdapter.getItemCount() > 0) {
      // Exactly one of the list and the empty message is shown.
      this.recyclerView.setVisibility(View.VISIBLE);
      this.emptyView.setVisibility(View.GONE);
    } else {
      this.recyclerView.setVisibility(View.GONE);
      this.emptyView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Brings the add button back into place whenever the adapter reports a full data change or a
   * removal; other notifications are not handled here.
   */
  private class TransactionDataObserver extends RecyclerView.AdapterDataObserver {
    private TransactionDataObserver() {
    }

    @Override
    public void onChanged() {
      TransactionActivity.this.showFab();
    }

    @Override
    public void onItemRangeRemoved(int positionStart, int itemCount) {
      TransactionActivity.this.showFab();
    }
  }
}
