package de.solnenor.contactdiary2.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;

import androidx.appcompat.widget.SearchView;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricManager.Authenticators;
import androidx.biometric.BiometricPrompt;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.orm.SugarRecord;

import base.MenuActionsActivity;

import app.util.ContactUtil;
import app.util.ExportUtil;

import de.solnenor.contactdiary2.R;
import de.solnenor.contactdiary2.app.ContactDiaryApplication;
import de.solnenor.contactdiary2.model.ContactItem;
import de.solnenor.contactdiary2.model.ContactPerson;
import de.solnenor.contactdiary2.model.PersonItem;

import adapter.ContactAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ContactListActivity
extends MenuActionsActivity
{
    // executor for biometric prompt
    private final Executor executor = Executors.newSingleThreadExecutor();

    // biometric prompt
    private BiometricPrompt biometricPrompt;

    // list of displayed contacts
    private List<ContactItem> contacts;

    // stores the selected theme index
    private int savedTheme;

    // UI elements
    private MenuItem lockItem;          // lock MenuItem
    private MenuItem only14DaysItem;    // only recent MenuItem
    private MenuItem searchItem;        // search MenuItem

    // refresh layout and add button
    private SwipeRefreshLayout swipeRefresh;
    private FloatingActionButton addButton;

    // true if the contact list was shown
    private boolean listLoaded = false;

    // true if the screen should have been locked
    private boolean lockRequested = false;

    /**
     * called when activity is created
     * @param savedInstanceState    a Bundle object containing the activity's previous state, null if it has not existed
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // store the theme index
        savedTheme = settings.getTheme();

        // prevent screenshots and screen view when app lock is enabled
        if(settings.isBiometricSecurity() == true) {
            // The secure flag is only evaluated here, at creation, so a later change of the lock
            // setting affects it only once the activity is created again.
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * called if the activity comes back to foreground
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        // if lock should be displayed based on settings and last release of lock
        if(settings.isBiometricSecurity() == true && ((ContactDiaryApplication) getApplication()).unlocked == false) {
            // check if the user can use authentication using biometric sensors
            if(BiometricManager.from(this).canAuthenticate(Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS && isAuthenticationAvailable()) {
                createBiometricPrompt();
                biometricPrompt.authenticate(createPromptInfo());
            } else if(!listLoaded) {
                showList();
                invalidateOptionsMenu();
                closeContextMenu();
            }
        }
        else if(!listLoaded) {
            showList();
            invalidateOptionsMenu();
            closeContextMenu();
        }

        // Once the list exists, every resume re-reads the contacts, so edits made in child
        // activities appear.
        if(listLoaded == true) {
            // load and show the contacts
            reloadContacts();

            // show subtitle in toolbar
            updateSubtitle();

            // call invalidateOptionsMenu so that onCreateOptionsMenu is updating the menu
            invalidateOptionsMenu();
        }

        // show the lock menu entry if needed
        if(lockItem != null) {
            lockItem.setVisible(settings.isBiometricSecurity() && listLoaded);
        }

        // check the recent only menu entry if needed
        if(only14DaysItem != null) {
            only14DaysItem.setChecked(settings.isOnly14Days());
        }

        // remove old data
        if(settings.isDeleteAfterDeadline()) {
            // Old entries are purged on every resume while deletion after the deadline is enabled.
            ContactUtil.deleteOlderThan(settings.getDeleteDays());
        }

        // lock the screen if the app has not been unlocked
        if(settings.isBiometricSecurity() && ((ContactDiaryApplication) getApplication()).unlocked == false) {
            // Hides the list, the add button and the menu items until authentication succeeds.
            lockScreen();
        }
    }

    /**
     * create the biometric prompt and the necessary callback
     */
    protected void createBiometricPrompt()
    {
        // biometric authentication callback
        BiometricPrompt.AuthenticationCallback authCallback = new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // Only the negative button closes the activity; all other error codes are ignored
                // here.
                if(errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON && biometricPrompt != null) {
                    biometricPrompt.cancelAuthentication();
                    finish();
                }
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                // This callback runs on the executor thread, so the view changes are posted to the
                // main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // if the list is not yet shown, show it (we launched the activity)
                        if(listLoaded == false) {
                            showList();
                        }
                        // otherwise show the list again if a lock was requested
                        else {
                            if(lockRequested == true) {
                                handleLockToggle(false);
                            }
                        }
                    }
                });
            }

            @Override
            public void onAuthenticationFailed() {
                // An unrecognised attempt keeps the prompt open, so the user can try again.
            }
        };

        // The prompt is built once and reused; the callback reads the fields at call time, so the
        // first callback stays valid.
        if(biometricPrompt == null) {
            biometricPrompt = new BiometricPrompt(this, executor, authCallback);
        }
    }

    /**
     * called if the user clicks on an option menu item
     * @param item the item that was selected
     */
    @Override
    public boolean onOptionsItemSelected(
            MenuItem item
    )
    {
        // go back if we get this event for a back button in toolbar
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // handle all other main menu items
        else if(item.getItemId() == R.id.menuSettings) {
            // Request code 1 with RESULT_OK makes onActivityResult lift the lock on return.
            startActivityForResult(
                new Intent(getApplicationContext(), SettingsActivity.class).putExtra("launchedByIntent", true),
                1
            );
        }
        else if(item.getItemId() == R.id.menuExportXls) {
            if(ExportUtil.exportExcel(getApplicationContext())) {
                showMessage(getString(android.R.string.ok));
            }
        }
        else if(item.getItemId() == R.id.menuExportCsv) {
            if(ExportUtil.exportCsv(this)) {
                showMessage(getString(android.R.string.ok));
            }
        }
        else if(item.getItemId() == R.id.menuOnly14Days) {
            // toggle check status and reload the list if clicked
            item.setChecked(!item.isChecked());
            settings.setOnly14Days(item.isChecked());
            reloadContacts();
        }
        else if(item.getItemId() == R.id.menuLock) {
            // if we are currently visible, lock the screen
            if(lockRequested == false) {
                lockScreen();
            } else {
                // otherwise authenticate using system authentication service
                handleLockToggle(true);
            }
        }
        else if(item.getItemId() == R.id.menuFaq) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse("https://help.example/wissensdatenbank/Kategorie/Kontakt-Tagebuch/"));
            startActivity(browserIntent);
        }
        else if(item.getItemId() == R.id.menuPrivacy) {
            startActivityForResult(
                new Intent(getApplicationContext(), AboutActivity.class).putExtra("launchedByIntent", true),
                1
            );
        }
        else if(item.getItemId() == R.id.menuRate) {
            openRatePage();
        }
        else if(item.getItemId() == R.id.menuMyApps) {
            openMyApps();
        }
        else if(item.getItemId() == R.id.menuFeedback) {
            openFeedback();
        }
        else if(item.getItemId() == R.id.menuDonate) {
            openDonate();
        }
        return true;
    }

    /**
     * shows the list again, requesting authentication first if needed
     * @param hide  if true authentication is requested while a lock is pending, otherwise the list is shown and the menu opened
     */
    private void handleLockToggle(boolean hide)
    {
        // With hide true, authentication is attempted when all lock conditions hold; otherwise the
        // list is revealed directly. With hide false, it is revealed and the options menu opened.
        if(hide) {
            // if the lock has been requested (lock is pressed or returning from background)
            if(lockRequested == true && settings.isBiometricSecurity() == true && ((ContactDiaryApplication) getApplication()).unlocked == false && BiometricManager.from(this).canAuthenticate(Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS && isAuthenticationAvailable()) {
                createBiometricPrompt();
                if(biometricPrompt != null) {
                    biometricPrompt.authenticate(createPromptInfo());
                }
            } else {
                lockRequested = false;
                ((ContactDiaryApplication) getApplication()).unlocked = true;
                // Requires showList to have run, since the list view and addButton are
                // dereferenced without checks.
                getListView().setVisibility(View.VISIBLE);
                addButton.setVisibility(View.VISIBLE);
            }
        } else {
            lockRequested = false;
            ((ContactDiaryApplication) getApplication()).unlocked = true;
            getListView().setVisibility(View.VISIBLE);
            addButton.setVisibility(View.VISIBLE);
            invalidateOptionsMenu();
            openOptionsMenu();
        }
        updateSubtitle();
    }

    /**
     * locks the screen and activates biometric authentication
     */
    private void lockScreen()
    {
        // clear the unlocked flag
        ((ContactDiaryApplication) getApplication()).unlocked = false;

        // set lock requested so we can handle them later
        lockRequested = true;

        // remove any subtitle and hide the list and add button
        if(getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(null);
        }
        if(getListView() != null) {
            getListView().setVisibility(View.GONE);
        }
        if(addButton != null) {
            addButton.setVisibility(View.GONE);
        }

        // update the menu
        invalidateOptionsMenu();

        // if a context menu is shown close it
        closeContextMenu();

        // authenticate if possible, otherwise show the list if it is not loaded yet
        if(settings.isBiometricSecurity() && ((ContactDiaryApplication) getApplication()).unlocked == false && BiometricManager.from(this).canAuthenticate(Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS && isAuthenticationAvailable()) {
            createBiometricPrompt();
            biometricPrompt.authenticate(createPromptInfo());
        } else {
            // Without biometrics the list is only built when it was never loaded.
            if(listLoaded == false) {
                showList();
                invalidateOptionsMenu();
                closeContextMenu();
            }
        }
    }

    /**
     * show the list if hidden and update the subtitle on toolbar
     */
    private void showList()
    {
        // initialize the contact list GUI
        setContentView(R.layout.activity_list);

        addButton = findViewById(R.id.fab);
        addButton.setOnClickListener(this::onAddClick);
        getListView().setEmptyView(findViewById(android.R.id.empty));

        swipeRefresh = findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this::reloadContacts);
        getListView().setOnItemClickListener(this::onContactClick);
        registerForContextMenu(getListView());

        // update the UI
        reloadContacts();
        updateSubtitle();

        // call invalidateOptionsMenu so that onCreateOptionsMenu is called
        invalidateOptionsMenu();

        // open options menu if the list is loaded (triggers the main menu to be shown)
        openOptionsMenu();

        // Marks the list as built so later resumes only reload data instead of rebuilding the
        // layout.
        listLoaded = true;

        // mark the app as unlocked, with no lock pending, so the lock menu item locks at once
        ((ContactDiaryApplication) getApplication()).unlocked = true;
        lockRequested = false;

        // show menu item if needed
        if(lockItem != null) {
            lockItem.setVisible(settings.isBiometricSecurity() && listLoaded);
        }
    }

    /**
     * called if a contact is clicked
     * @param adapterView   the AdapterView where the click happened
     * @param view          the view within the AdapterView that was clicked
     * @param position      the position of the view in the adapter
     * @param id            the row id of the item that was clicked
     */
    private void onContactClick(
            AdapterView adapterView,
            View view,
            int position,
            long id
    )
    {
        // Positions index contacts, which showContacts keeps identical to the list given to the
        // adapter, including search results.
        final ContactItem c = contacts.get(position);

        // go to add/edit activity to show the selected contact entry
        startActivityForResult(
            new Intent(getApplicationContext(), AddContactActivity.class).putExtra("id", c.getId()).putExtra("launchedByIntent", true),
            1
        );
    }

    /**
     * update the list with all or recent contacts
     */
    private void reloadContacts()
    {
        // reload contact list depending on recent-only flag
        contacts = ContactItem.getList(settings.isOnly14Days());
        showContacts(contacts);
    }

    /**
     * show the given list of contacts
     * @param list  the list of contacts to show
     */
    private void showContacts(
            List<ContactItem> list
    )
    {
        // Kept in sync with the adapter so click and context-menu positions refer to the shown,
        // possibly filtered, list.
        contacts = list;
        setListAdapter(new ContactAdapter(this, contacts));

        // update subtitle on toolbar
        updateSubtitle();
        if(swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
        registerForContextMenu(getListView());
    }

    /**
     * called when an activity you launched exits, giving you the requestCode you started it with, the resultCode it returned, and any additional data from it
     * @param requestCode   int, The integer request code originally supplied to startActivityForResult(), allowing you to identify who this result came from
     * @param resultCode    int, The integer result code returned by the child activity through its setResult()
     * @param data          Intent, An Intent, which can return result data to the caller (various data can be attached to Intent "extras")
     */
    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data
    )
    {
        super.onActivityResult(requestCode, resultCode, data);

        // if a child activity (1, or 10 for a template) finished successfully or request 100 returned
        if(((requestCode == 1 || requestCode == 10) && resultCode == Activity.RESULT_OK) || requestCode == 100) {
            // if app lock is enabled remove it now
            if(settings.isBiometricSecurity()) {
                handleLockToggle(false);
            }

            // if theme was changed restart
            if(savedTheme != settings.getTheme()) {
                recreate();
            }
        }
    }

    /**
     * update the subtitle on toolbar
     */
    private void updateSubtitle()
    {
        // create subtitle and apply
        long cntContacts = ContactItem.getList(settings.isOnly14Days()).size();
        long cntPersons = PersonItem.getNames(settings.isOnly14Days()).length;

        // R.string.subtitle must take two integer placeholders, contacts first, persons second.
        String subtitle = String.format(Locale.getDefault(), getString(R.string.subtitle), cntContacts, cntPersons);

        // use subtitle in toolbar
        if(getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(subtitle);
        }
    }

    /**
     * build and show context menu
     * @param menu  the context menu that is being built
     * @param v     the view for which the context menu is being built
     * @param menuInfo additional information about the item for which the context menu should be shown. This information will vary depending on the class of v
     */
    @Override
     public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
     {
         // is this the contact list
         if(v.getId() == android.R.id.list) {
             menu.setHeaderTitle(R.string.app_name);
             // The item ids 190 and 300 must match the ids checked in onContextItemSelected.
             menu.add(0, 190, 0, getString(R.string.use_as_template));
             menu.add(0, 300, 0, getString(R.string.delete));
         }
     }

    /**
     * called if a context menu item is selected
     * @param item  The context menu item that was selected
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // info.position indexes the list currently shown, which is the one held in contacts.
        final ContactItem contactItem = contacts.get(info.position);

        if (item.getItemId() == 300) {
            confirmDelete(contactItem);
        } else if (item.getItemId() == 200) {
            copyContact(contactItem);
        } else if (item.getItemId() == 190) {
            useAsTemplate(contactItem);
        }
        return true;
    }

    /**
     * create application specific menu
     * @param menu  the menu that should be used
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // if the lock is not activated or unlocked show main menu items
        if((settings.isBiometricSecurity() && ((ContactDiaryApplication) getApplication()).unlocked == true) || !settings.isBiometricSecurity()) {
            // add menu items
            getMenuInflater().inflate(R.menu.list_menu, menu);

            // find the menu item for lock and check the display
            lockItem = menu.findItem(R.id.menuLock);
            lockItem.setVisible(settings.isBiometricSecurity() && listLoaded);

            // find the menu item for only recent and check it
            only14DaysItem = menu.findItem(R.id.menuOnly14Days);
            only14DaysItem.setChecked(settings.isOnly14Days());

            // prepare action search
            searchItem = menu.findItem(R.id.menuSearch);
            SearchView searchView = (SearchView) searchItem.getActionView();
            searchView.setOnQueryTextListener(
                new SearchView.OnQueryTextListener() {
                    // called if search was submitted by pressing the search button
                    @Override
                    public boolean onQueryTextSubmit(
                            String query
                    )
                    {
                        // An empty submission restores the full, unfiltered list.
                        if (query.length() > 0) {
                            ArrayList<ContactItem> list = ContactItem.find(
                                    getApplicationContext(),
                                    query
                            );
                            showContacts(list);
                        }
                        else {
                            reloadContacts();
                        }
                        return true;
                    }

                    // called if query text has changed
                    @Override
                    public boolean onQueryTextChange(
                            String newText
                    )
                    {
                        // search aborted, invoke the close action of search action menu item
                        if (newText.length() == 0) {
                            searchItem.collapseActionView();
                        }

                        if (newText.length() > 0) {
                            ArrayList<ContactItem> list = ContactItem.find(
                                    getApplicationContext(),
                                    newText
                            );
                            showContacts(list);
                        }
                        else {
                            reloadContacts();
                        }
                        return true;
                    }
                }
            );
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * if the screen is not shown, i.e. when a new activity is launched, the unlocked flag is reset
     */
    @Override
    protected void onPause() {
        super.onPause();

        // if lock is enabled require unlocking again
        if(settings.isBiometricSecurity()) {
            ((ContactDiaryApplication) getApplication()).unlocked = false;
        }
    }

    /**
     * create a new contact based on the provided contact
     * @param contactItem   the contact from which we copy data
     */
    private void copyContact(
            final ContactItem contactItem
    )
    {
        // create a new ContactItem object
        final ContactItem copiedItem = new ContactItem();

        // set the contact item from the existing item
        copiedItem.setByContactItem(contactItem);
        // Saved before the relations are built, so the copy has an id they can reference.
        copiedItem.save();

        // copy the related persons to the new contact
        for (final ContactPerson item : ContactPerson.getListByContactItem(contactItem)) {
            final PersonItem person = SugarRecord.findById(PersonItem.class, item.getPersonId());

            // create a new person for each person in the list
            final PersonItem copiedPerson = new PersonItem();
            copiedPerson.setName(person.getName());
            copiedPerson.save();

            // add the new person to the new contact
            final ContactPerson relation = new ContactPerson();
            relation.setContact(copiedItem);
            relation.setPerson(copiedPerson);
            relation.save();
        }

        // if the activity should be opened
        if (settings.isOpenAfterCopy()) {
            // show the copied item in activity to edit it
            startActivityForResult(
                new Intent(getApplicationContext(), AddContactActivity.class).putExtra("id", copiedItem.getId()).putExtra("launchedByIntent", true),
                1
            );
        }
        else {
            // update the list
            reloadContacts();
        }
    }

    /**
     * show confirmation dialog before deleting data
     * @param contactItem   the contact to delete after confirmation
     */
    private void confirmDelete(
            final ContactItem contactItem
    )
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        // set the confirmation dialog listener
        alertDialog.setMessage(getText(R.string.delete) + "?").setTitle(R.string.app_name)
                .setPositiveButton(getText(android.R.string.yes), (dialog, id) -> {
                    onDeleteConfirmed(contactItem, dialog, id);
                })
                .setNegativeButton(getText(android.R.string.no), (dialog, id) -> {
                    onDeleteConfirmed(contactItem, dialog, id);
                }).show();
    }

    /**
     * handler for delete confirmation dialog
     * @param contactItem   the contact to delete after confirmation
     * @param dialogInterface   the dialog that received the click
     * @param which             the button that was clicked
     */
    private void onDeleteConfirmed(
            final ContactItem contactItem,
            DialogInterface dialogInterface,
            int which
    )
    {
        // check the button that was clicked
        if (which == DialogInterface.BUTTON_POSITIVE) {
            deleteContact(contactItem);
        } else {
            dialogInterface.dismiss();
        }
    }

    /**
     * delete the entry from the list and update the list
     * @param contactItem   the contact to delete
     */
    private void deleteContact(
            final ContactItem contactItem
    )
    {
        // remove the persons of this contact and their relations
        for (final ContactPerson item : ContactPerson.getListByContactItem(contactItem)) {
            final PersonItem person = SugarRecord.findById(PersonItem.class, item.getPersonId());
            if (person != null) {
                SugarRecord.delete(person);
            }
            SugarRecord.delete(item);
        }

        SugarRecord.delete(contactItem);
        reloadContacts();
        updateSubtitle();
    }

    /**
     * add entry: open the add/edit activity for a new contact
     * @param view the clicked view
     * */
    private void onAddClick(
            View view
    )
    {
        // show the add/edit activity
        startActivityForResult(new Intent(getApplicationContext(), AddContactActivity.class).putExtra("launchedByIntent", true), 1);
    }

    /**
     * add a new contact using the given contact as a template
     * @param c the contact thats ID is used
     */
    private void useAsTemplate(
            final ContactItem c
    )
    {
        // show the add/edit activity
        startActivityForResult(new Intent(getApplicationContext(), AddContactActivity.class).putExtra("copy", c.getId()).putExtra("launchedByIntent", true), 10);
    }
}
