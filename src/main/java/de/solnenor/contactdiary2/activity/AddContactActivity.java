/*
 * Builds a form for one diary entry (start and end date and time, location, one of six categories,
 * a comment, four yes/no flags and a list of person names) and stores it with SugarRecord as a
 * ContactItem linked to PersonItem records through ContactPerson rows. Launch extras choose the
 * mode: "id" edits a stored entry, "copy" pre-fills a new entry from an existing one, and
 * otherwise the form starts from the current time. The personNames list is shared with the
 * RecyclerView adapter and changed by typing, picking a phone contact, editing and deleting, so
 * every change must be followed by an adapter refresh. Saving always runs validateInput first and
 * reads the form text back through getDateTimeMillis. A resultDelivered flag, set by returning
 * pickers and permission dialogs and reset in each onResume, decides whether biometric security
 * closes the screen.
 */
package de.solnenor.contactdiary2.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.orm.SugarRecord;

import de.solnenor.contactdiary2.R;
import de.solnenor.contactdiary2.model.ContactItem;
import de.solnenor.contactdiary2.model.ContactPerson;
import de.solnenor.contactdiary2.model.PersonItem;

import app.util.AppConstants;
import app.util.ContactUtil;

import base.BaseActivity;
import adapters.PersonAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static java.util.Calendar.DAY_OF_MONTH;
import static java.util.Calendar.HOUR_OF_DAY;
import static java.util.Calendar.MONTH;
import static java.util.Calendar.YEAR;

/**
 * Every field reference is bound in onCreate before any listener can fire, and the screen finishes
 * itself after a save, so one instance handles one entry at a time.
 */
public class AddContactActivity extends BaseActivity {

	/**
	 * Matches two digits, any character, two digits, any character, four digits, then anything, so
	 * "12.34.5678" and "12/34/5678" both pass while a compact "12345678" does not.
	 */
	private static final String DATE_FORMAT = "\\d{2}.\\d{2}.\\d{4}.*";
	/**
	 * Same idea for times: two digits, any separator, two digits, then any trailing text.
	 */
	private static final String TIME_FORMAT = "\\d{2}.\\d{2}.*";

	private EditText startDateEdit;
	private EditText startTimeEdit;
	private EditText endDateEdit;
	private EditText endTimeEdit;
	private EditText commentEdit;

	/**
	 * Six tap targets forming a single-choice group; the selected one shows "X" and the others are
	 * empty, and getCategory turns this into 0 to 6.
	 */
	private TextView categoryView1;
	private TextView categoryView2;
	private TextView categoryView3;
	private TextView categoryView4;
	private TextView categoryView5;
	private TextView categoryView6;

	/**
	 * The four flags are only written to the entry when extended mode is on, even though they are
	 * always restored and saved in the instance state.
	 */
	private SwitchMaterial maskSwitch;
	private SwitchMaterial indoorSwitch;
	private SwitchMaterial distanceSwitch;
	private SwitchMaterial vaccinatedSwitch;
	private LinearLayout extendedLayout;

	private AutoCompleteTextView personNameView;
	private AutoCompleteTextView locationView;
	private RecyclerView recyclerView;
	/**
	 * Holds the stored entry only in edit mode; saveContact writes back into this same object so
	 * its database row is updated instead of duplicated.
	 */
	private ContactItem contactItem;
	/**
	 * True when the next onResume follows one of this screen's own detours (launch by intent,
	 * contact picker, permission dialog); onResume consumes it and resets it to false.
	 */
	private boolean resultDelivered = false;
	/**
	 * The same list instance is handed to PersonAdapter, so additions and removals here show up
	 * once the adapter is notified; restoreState replaces it together with the adapter.
	 */
	private ArrayList<String> personNames = new ArrayList<>();
	/**
	 * Set only by loadContactItem when the id resolves to a stored entry; it switches saveContact
	 * to update mode and skips the "no persons" question.
	 */
	private boolean editMode = false;

	/**
	 * One shared listener for all six category views; toggleCategory works out which view was
	 * tapped from the view argument.
	 */
	private final View.OnClickListener categoryClickListener = view -> toggleCategory(view);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_contact);

		// Set before anything else so that any later finish reports success unless onResume
		// replaces it with RESULT_CANCELED.
		setResult(Activity.RESULT_OK);

		// Icon im Zurück-Pfeil anzeigen
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		if (getSupportActionBar() != null) {
			getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_launcher);
		}

		extendedLayout = findViewById(R.id.extended);
		locationView = findViewById(R.id.location);
		commentEdit = findViewById(R.id.comment);
		recyclerView = findViewById(R.id.recycler_view);
		maskSwitch = findViewById(R.id.mask);
		indoorSwitch = findViewById(R.id.indoor);
		distanceSwitch = findViewById(R.id.distance);
		vaccinatedSwitch = findViewById(R.id.vaccinated);
		categoryView1 = findViewById(R.id.category1);
		categoryView1.setOnClickListener(categoryClickListener);
		categoryView2 = findViewById(R.id.category2);
		categoryView2.setOnClickListener(categoryClickListener);
		categoryView3 = findViewById(R.id.category3);
		categoryView3.setOnClickListener(categoryClickListener);
		categoryView4 = findViewById(R.id.category4);
		categoryView4.setOnClickListener(categoryClickListener);
		categoryView5 = findViewById(R.id.category5);
		categoryView5.setOnClickListener(categoryClickListener);
		categoryView6 = findViewById(R.id.category6);
		categoryView6.setOnClickListener(categoryClickListener);

		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(layoutManager);
		DividerItemDecoration decoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
		recyclerView.addItemDecoration(decoration);
		registerForContextMenu(recyclerView);
		// Starts with the empty personNames list; loadContactItem and loadFromCopy fill it
		// afterwards, and it is shown because the adapter holds the same list.
		PersonAdapter adapter = new PersonAdapter(getApplicationContext(), personNames);
		recyclerView.setAdapter(adapter);

		final ImageButton datePickerStart = findViewById(R.id.date_picker_start);
		startDateEdit = findViewById(R.id.date_start);
		startDateEdit.setOnFocusChangeListener((v, hasFocus) -> {
			formatDateField(v, hasFocus);
		});
		TooltipCompat.setTooltipText(startDateEdit, getString(R.string.date));
		// Default start is the current date and time; both may later be overwritten by a loaded
		// entry, a copy or saved state.
		startDateEdit.setText(currentDateString());
		datePickerStart.setOnClickListener(v -> onDatePickerClick(v, true));
		final ImageButton timePickerStart = findViewById(R.id.time_picker_start);
		startTimeEdit = findViewById(R.id.time_start);
		TooltipCompat.setTooltipText(startTimeEdit, getString(R.string.time));
		startTimeEdit.setText(String.format(Locale.getDefault(),
				getString(R.string.time_placeholder), ContactUtil.twoDigits(Calendar.getInstance().get(HOUR_OF_DAY)),
				ContactUtil.twoDigits(Calendar.getInstance().get(Calendar.MINUTE))));
		startTimeEdit.setOnFocusChangeListener((v, hasFocus) -> {
			formatTimeField(v, hasFocus);
		});
		timePickerStart.setOnClickListener(v -> onTimePickerClick(v, true));

		final ImageButton datePickerEnd = findViewById(R.id.date_picker_end);
		endDateEdit = findViewById(R.id.date_end);
		endDateEdit.setOnFocusChangeListener((v, hasFocus) -> {
			formatEndDateField(v, hasFocus);
		});
		TooltipCompat.setTooltipText(endDateEdit, getString(R.string.date));
		// The end date is derived from now plus 30 minutes rather than today, so it stays
		// consistent with the end time set below.
		endDateEdit.setText(defaultEndDate());
		datePickerEnd.setOnClickListener(v -> onDatePickerClick(v, false));
		final ImageButton timePickerEnd = findViewById(R.id.time_picker_end);
		endTimeEdit = findViewById(R.id.time_end);
		endTimeEdit.setOnFocusChangeListener((v, hasFocus) -> {
			formatEndTimeField(v, hasFocus);
		});
		TooltipCompat.setTooltipText(endTimeEdit, getString(R.string.time));
		// End time defaults to 30 minutes after now; at 23:45 it becomes 00:15 and defaultEndDate
		// yields the following day to match.
		Calendar currentDate = Calendar.getInstance();
		currentDate.add(Calendar.MINUTE, 30);
		endTimeEdit.setText(String.format(Locale.getDefault(),
				getString(R.string.time_placeholder), ContactUtil.twoDigits(currentDate.get(HOUR_OF_DAY)),
				ContactUtil.twoDigits(currentDate.get(Calendar.MINUTE))));
		timePickerEnd.setOnClickListener(v -> onTimePickerClick(v, false));
		final ImageView endNow = findViewById(R.id.time_picker_end_now);
		endNow.setOnClickListener(view -> endNow(view));

		final ImageButton getLocation = findViewById(R.id.get_location);
		getLocation.setOnClickListener(v -> onLocationClick(v));
		// Suggestions appear after a single typed character; the list comes from locations of
		// stored entries.
		locationView.setThreshold(1);
		ArrayAdapter locAdapter = new ArrayAdapter<String>(this,
				android.R.layout.select_dialog_item, ContactItem.getLocations());
		locationView.setAdapter(locAdapter);

		personNameView = findViewById(R.id.person_name);
		final ImageButton addName = findViewById(R.id.add_name);
		// The add button starts hidden and the text watcher below shows it only while the name
		// field has text.
		addName.setVisibility(View.GONE);
		addName.setOnClickListener(v -> onAddNameClick(v));

		personNameView.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				addName.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		personNameView.setThreshold(1);
		ArrayAdapter nameAdapter = new ArrayAdapter<String>(this,
				android.R.layout.select_dialog_item, PersonItem.getNames(false));
		personNameView.setAdapter(nameAdapter);
		personNameView.setOnItemClickListener((adapterView, view, position, id) -> onPersonItemClick(adapterView, view, position, id));

		final ImageButton addContact = findViewById(R.id.add_contact);
		addContact.setOnClickListener(v -> pickContact(v));

		final Intent intent = getIntent();
		// When the screen is started with this extra set to true, the first onResume does not
		// close it under biometric security.
		if (intent.hasExtra("launchedByIntent")) {
			resultDelivered = intent.getBooleanExtra("launchedByIntent", false);
		}

		// An id of 0 or below, or one with no stored entry, leaves the form in new-entry mode with
		// its defaults.
		if (intent.hasExtra("id")) {
			final long id = intent.getLongExtra("id", -1);
			if (id > 0) {
				loadContactItem(id);
			}
		} else if (intent.hasExtra("copy")) {
			// just copy from existing item
			final long copyItemId = intent.getLongExtra("copy", -1);
			if (copyItemId > 0) {
				// The source entry is only read; loadFromCopy does not set editMode, so saving
				// creates a new entry.
				ContactItem copyItem = SugarRecord.findById(ContactItem.class, copyItemId);
				if (copyItem != null) {
					loadFromCopy(copyItem);
				}
			}
		} else {
			// The "end now" shortcut is shown only when an entry is being edited or copied, not
			// for a fresh entry.
			endNow.setVisibility(View.GONE);
		}

		// Restoring runs after loading, so saved form values win over what the id or copy extra
		// loaded; the flag guards against bundles not written by onSaveInstanceState.
		if (savedInstanceState != null) {
			boolean instanceSaved = savedInstanceState.getBoolean("instanceSaved");
			if (instanceSaved) {
				restoreState(savedInstanceState);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.add_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	@SuppressLint("NonConstantResourceId")
	public boolean onOptionsItemSelected(MenuItem item) {
		// Always returns true, so the menu event is reported as handled for every item, including
		// unknown ones.
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.menuSave:
				if (validateInput()) {
					// Edits and entries with at least one person are saved at once; a new entry
					// without persons is either saved directly or confirmed through a dialog.
					if (editMode || personNames.size() != 0) {
						saveContact();
					} else {
						// ask if continue without persons
						AlertDialog.Builder builder = new AlertDialog.Builder(AddContactActivity.this);
						LayoutInflater inflater = LayoutInflater.from(AddContactActivity.this);
						View skipLayout = inflater.inflate(R.layout.dialog, null);
						final CheckBox skipPersons = skipLayout.findViewById(R.id.skip);
						builder.setView(skipLayout);
						final DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> onNoContactsConfirmed(skipPersons, dialog, which);
						builder.setMessage(getText(R.string.add_without_contacts))
								.setTitle(R.string.app_name)
								.setPositiveButton(getText(android.R.string.yes), dialogClickListener)
								.setNegativeButton(getText(android.R.string.no), dialogClickListener);
						// With the "don't show again" setting stored, the dialog built above is
						// never shown and the entry is saved directly.
						if (settings.isDontShowAgain()) {
							saveContact();
						} else {
							builder.show();
						}
					}
				}
				break;
			default:
				break;
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		extendedLayout.setVisibility(settings.isExtendedMode() ? View.VISIBLE : View.GONE);
		// Under biometric security the screen closes on every resume except the one right after
		// its own picker or permission dialog, sending the caller RESULT_CANCELED.
		if (!resultDelivered && settings.isBiometricSecurity()) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
		// Reset so the flag only covers a single return; the next leave-and-return without a new
		// result closes the screen again.
		resultDelivered = false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("date_start", startDateEdit.getText().toString());
		outState.putString("time_start", startTimeEdit.getText().toString());
		outState.putString("date_end", endDateEdit.getText().toString());
		outState.putString("time_end", endTimeEdit.getText().toString());
		outState.putString("address", locationView.getText().toString());
		// Only the index is stored; restoreState rebuilds the "X" marks with setCategory.
		outState.putInt("category", getCategory());
		outState.putString("comment", commentEdit.getText().toString());
		outState.putBoolean("mask", maskSwitch.isChecked());
		outState.putBoolean("indoor", indoorSwitch.isChecked());
		outState.putBoolean("distance", distanceSwitch.isChecked());
		outState.putBoolean("vaccinated", vaccinatedSwitch.isChecked());
		// The list itself is put into the bundle; after recreation restoreState takes the restored
		// copy as the new backing list.
		outState.putStringArrayList("persons", personNames);
		outState.putBoolean("instanceSaved", true);
	}

	/**
	 * Builds today's date from the date placeholder string with two-digit day and month; the month
	 * is shifted by one because Calendar months start at 0.
	 */
	private String currentDateString() {
		return String.format(Locale.getDefault(), getString(R.string.date_placeholder),
				ContactUtil.twoDigits(Calendar.getInstance().get(DAY_OF_MONTH)),
				ContactUtil.twoDigits(Calendar.getInstance().get(MONTH) + 1),
				ContactUtil.twoDigits(Calendar.getInstance().get(YEAR)));
	}

	private boolean hasLocationPermission() {
		// Runtime permissions only exist from API 23, so older devices are treated as already
		// granted.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}

		return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED;
	}

	private boolean hasContactsPermission() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}

		return checkSelfPermission(Manifest.permission.READ_CONTACTS)
				== PackageManager.PERMISSION_GRANTED;
	}

	private void requestLocationPermission() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}

		// The list only records whether the permission is missing; the request below always asks
		// for fine location alone.
		final boolean hasPermission = hasLocationPermission();
		List<String> permissions = new ArrayList<String>();
		if (!hasPermission) {
			permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}
		if (!permissions.isEmpty()) {
			String[] params = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};

			// Request code 100 is matched in onRequestPermissionsResult, which fetches the
			// location once it is granted.
			ActivityCompat.requestPermissions(this, params, 100);

		}
	}

	private void requestContactsPermission() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}

		final boolean hasPermission = hasContactsPermission();
		List<String> permissions = new ArrayList<String>();
		if (!hasPermission) {
			permissions.add(Manifest.permission.READ_CONTACTS);
		}
		if (!permissions.isEmpty()) {
			String[] params = new String[]{Manifest.permission.READ_CONTACTS};

			// Request code 200 makes onRequestPermissionsResult open the contact picker once
			// access is granted.
			ActivityCompat.requestPermissions(this, params, 200);

		}
	}

	private void loadContactItem(final long id) {
		// Fills the form from the stored entry and switches to edit mode; a missing row leaves the
		// defaults and new-entry mode unchanged.
		contactItem = SugarRecord.findById(ContactItem.class, id);
		if (contactItem != null) {
			editMode = true;
			setTitle(getString(R.string.edit_entry));
			startDateEdit.setText(contactItem.getDateString());
			startTimeEdit.setText(contactItem.getTimeString());
			// An end value of 0 or below means no end was stored, so the end fields mirror the
			// start instead.
			if (contactItem.getDateEnd() > 0) {
				endDateEdit.setText(contactItem.getDateEndString());
				endTimeEdit.setText(contactItem.getTimeEndString());
			} else {
				endDateEdit.setText(contactItem.getDateString());
				endTimeEdit.setText(contactItem.getTimeString());
			}
			locationView.setText(contactItem.getAddress());
			setCategory(contactItem.getCategory());
			commentEdit.setText(contactItem.getComment());
			maskSwitch.setChecked(contactItem.getMask());
			indoorSwitch.setChecked(contactItem.getIndoor());
			distanceSwitch.setChecked(contactItem.getDistance());
			vaccinatedSwitch.setChecked(contactItem.getVaccinated());

			// Names are looked up through the link rows; links whose person row no longer exists
			// are skipped.
			List<ContactPerson> relationList = ContactPerson.getListByContactItem(contactItem);
			for (ContactPerson relation : relationList) {
				PersonItem person = SugarRecord.findById(PersonItem.class, relation.getPersonId());
				if (person != null) {
					personNames.add(person.getName());
				}
			}
		}
	}

	/**
	 * Clears all six marks first so exactly one remains; 0 and any value outside 1 to 6 leave
	 * every category empty.
	 */
	private void setCategory(int category) {
		clearCategories();
		switch (category) {
			case 0:
				break;
			case 1:
				categoryView1.setText("X");
				break;
			case 2:
				categoryView2.setText("X");
				break;
			case 3:
				categoryView3.setText("X");
				break;
			case 4:
				categoryView4.setText("X");
				break;
			case 5:
				categoryView5.setText("X");
				break;
			case 6:
				categoryView6.setText("X");
				break;
		}
	}

	/**
	 * Checks the views in order and returns the first marked one; toggleCategory keeps at most one
	 * marked, so the order only matters if several were set.
	 */
	private int getCategory() {
		if (categoryView1.getText() != null && categoryView1.getText().length() > 0) {
			return 1;
		}
		if (categoryView2.getText() != null && categoryView2.getText().length() > 0) {
			return 2;
		}
		if (categoryView3.getText() != null && categoryView3.getText().length() > 0) {
			return 3;
		}
		if (categoryView4.getText() != null && categoryView4.getText().length() > 0) {
			return 4;
		}
		if (categoryView5.getText() != null && categoryView5.getText().length() > 0) {
			return 5;
		}
		if (categoryView6.getText() != null && categoryView6.getText().length() > 0) {
			return 6;
		}
		return 0;
	}

	@SuppressLint("NotifyDataSetChanged")
	private void showEditPersonDialog(final String person, final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(AddContactActivity.this);
		builder.setTitle(getString(R.string.edit));
		final EditText input = new EditText(AddContactActivity.this);
		input.setText(person);
		input.selectAll();

		LinearLayout ll = new LinearLayout(this);
		ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.addView(input);
		ll.setPadding(20, 0, 20, 20);
		builder.setView(ll);
		builder.setPositiveButton(getString(android.R.string.ok), (dialog, which) -> applyPersonEdit(position, input, dialog, which));
		builder.setNegativeButton(getString(android.R.string.cancel), (dialog, which) -> dismissDialog(dialog, which));
		builder.create().show();
	}

	/**
	 * Reads fixed positions: the date as dd.MM.yyyy (day at 0-2, month at 3-5, year at 6-10) and
	 * the time as HH:mm. The separator characters are not checked. The month is made zero-based
	 * for Calendar. Any parse or length failure returns 0; validateInput rejects such text before
	 * a save.
	 */
	private long getDateTimeMillis(final boolean start) {
		// parse strings as well as possible
		try {
			final String dateStr = (start ? startDateEdit : endDateEdit).getText().toString();
			final int day = Integer.parseInt(dateStr.substring(0, 2));
			final int month = Integer.parseInt(dateStr.substring(3, 5)) - 1;
			final int year = Integer.parseInt(dateStr.substring(6, 10));

			String timeStr = (start ? startTimeEdit : endTimeEdit).getText().toString();
			// A missing or short time counts as midnight rather than failing the whole value.
			if (timeStr.length() < 5) {
				timeStr = "00:00";
			}
			final int hour = Integer.parseInt(timeStr.substring(0, 2));
			final int minute = Integer.parseInt(timeStr.substring(3, 5));

			Calendar cal = Calendar.getInstance();
			// Only year to minute are set, so seconds and milliseconds keep the values of the
			// current moment; Calendar is lenient, so a month of 13 rolls into January of the next
			// year.
			cal.set(year, month, day, hour, minute);

			return cal.getTimeInMillis();
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * The form must already have passed validateInput; the method persists the entry, rewrites its
	 * person links and then closes the screen.
	 */
	private void saveContact() {
		if (editMode) {
			contactItem.setDate(getDateTimeMillis(true));
			contactItem.setDateEnd(getDateTimeMillis(false));
			contactItem.setAddress(locationView.getText().toString());
			contactItem.setCategory(getCategory());
			contactItem.setComment(commentEdit.getText().toString());

			// Without extended mode the four flags keep their stored values on edit and their
			// defaults on a new entry.
			if (settings.isExtendedMode()) {
				contactItem.setMask(maskSwitch.isChecked());
				contactItem.setIndoor(indoorSwitch.isChecked());
				contactItem.setDistance(distanceSwitch.isChecked());
				contactItem.setVaccinated(vaccinatedSwitch.isChecked());
			}
			contactItem.save();

			// delete existing relations and persons
			final List<ContactPerson> relations = ContactPerson.getListByContactItem(contactItem);
			for (final ContactPerson contactPerson : relations) {
				PersonItem person = SugarRecord.findById(PersonItem.class, contactPerson.getPersonId());
				if (person != null) {
					SugarRecord.delete(person);
				}
				SugarRecord.delete(contactPerson);
			}
			// add new persons and relations
			for (final String name : personNames) {
				PersonItem newPerson = new PersonItem();
				newPerson.setName(name);
				newPerson.save();

				ContactPerson newRelation = new ContactPerson();
				newRelation.setContact(contactItem);
				newRelation.setPerson(newPerson);
				newRelation.save();
			}

		} else {
			// A new entry is saved first so it has an id before the link rows reference it.
			ContactItem newContact = new ContactItem();
			newContact.setDate(getDateTimeMillis(true));
			newContact.setDateEnd(getDateTimeMillis(false));
			newContact.setAddress(locationView.getText().toString());
			newContact.setCategory(getCategory());
			newContact.setComment(commentEdit.getText().toString());
			if (settings.isExtendedMode()) {
				newContact.setMask(maskSwitch.isChecked());
				newContact.setIndoor(indoorSwitch.isChecked());
				newContact.setDistance(distanceSwitch.isChecked());
				newContact.setVaccinated(vaccinatedSwitch.isChecked());
			}
			newContact.save();

			// add new person and relations
			for (final String name : personNames) {
				PersonItem newPerson = new PersonItem();
				newPerson.setName(name);
				newPerson.save();

				ContactPerson newRelation = new ContactPerson();
				newRelation.setContact(newContact);
				newRelation.setPerson(newPerson);
				newRelation.save();
			}
		}
		// Closes the screen with the RESULT_OK set in onCreate unless onResume changed it.
		finish();
	}

	/**
	 * Setting null text empties each view, which getCategory reads as not selected.
	 */
	private void clearCategories() {
		categoryView1.setText(null);
		categoryView2.setText(null);
		categoryView3.setText(null);
		categoryView4.setText(null);
		categoryView5.setText(null);
		categoryView6.setText(null);
	}

	private void restoreState(@NonNull final Bundle savedInstanceState) {
		startDateEdit.setText(savedInstanceState.getString("date_start"));
		startTimeEdit.setText(savedInstanceState.getString("time_start"));
		endDateEdit.setText(savedInstanceState.getString("date_end"));
		endTimeEdit.setText(savedInstanceState.getString("time_end"));
		locationView.setText(savedInstanceState.getString("address"));
		setCategory(savedInstanceState.getInt("category"));
		commentEdit.setText(savedInstanceState.getString("comment"));
		maskSwitch.setChecked(savedInstanceState.getBoolean("mask"));
		indoorSwitch.setChecked(savedInstanceState.getBoolean("indoor"));
		distanceSwitch.setChecked(savedInstanceState.getBoolean("distance"));
		vaccinatedSwitch.setChecked(savedInstanceState.getBoolean("vaccinated"));
		// The restored list becomes the new backing list, so a new adapter must be attached; the
		// old one would keep showing the previous list.
		personNames = savedInstanceState.getStringArrayList("persons");
		PersonAdapter adapter = new PersonAdapter(getApplicationContext(), personNames);
		recyclerView.setAdapter(adapter);
	}

	private void loadFromCopy(@NonNull final ContactItem contactToCopy) {
		// The copy's dates are set to now in memory only, so the form shows the current date and
		// time while location, category, comment, flags and persons come from the source.
		contactToCopy.setDate(System.currentTimeMillis());
		contactToCopy.setDateEnd(System.currentTimeMillis());
		startDateEdit.setText(contactToCopy.getDateString());
		startTimeEdit.setText(contactToCopy.getTimeString());
		if (contactToCopy.getDateEnd() > 0) {
			endDateEdit.setText(contactToCopy.getDateEndString());
			endTimeEdit.setText(contactToCopy.getTimeEndString());
		} else {
			endDateEdit.setText(contactToCopy.getDateString());
			endTimeEdit.setText(contactToCopy.getTimeString());
		}
		locationView.setText(contactToCopy.getAddress());
		setCategory(contactToCopy.getCategory());
		commentEdit.setText(contactToCopy.getComment());
		maskSwitch.setChecked(contactToCopy.getMask());
		indoorSwitch.setChecked(contactToCopy.getIndoor());
		distanceSwitch.setChecked(contactToCopy.getDistance());
		vaccinatedSwitch.setChecked(contactToCopy.getVaccinated());

		// Person names are copied as text; on save each gets new person and link rows belonging to
		// the new entry.
		List<ContactPerson> relationList = ContactPerson.getListByContactItem(contactToCopy);
		for (ContactPerson relation : relationList) {
			PersonItem person = SugarRecord.findById(PersonItem.class, relation.getPersonId());
			if (person != null) {
				personNames.add(person.getName());
			}
		}
	}

	/**
	 * Used by the edit dialog's Cancel button, which only closes the dialog.
	 */
	private static void dismissDialog(final DialogInterface dialog, final int which) {
		dialog.dismiss();
	}

	/**
	 * Dates must have digits at dd.MM.yyyy and times at HH:mm; the separators are not checked.
	 * Clearing focus first fires the focus listeners, which turn 8 typed characters into the
	 * 10-character dotted date and 4 into HH:mm, so compact input passes. The end fields are
	 * checked only in extended mode.
	 */
	private boolean validateInput() {
		// Each check stops at the first failing field, focuses it and shows an error, so only one
		// field is marked per attempt.
		startDateEdit.clearFocus();
		if (startDateEdit != null && !startDateEdit.getText().toString().matches(DATE_FORMAT)) {
			startDateEdit.requestFocus();
			startDateEdit.setError(getString(R.string.invalid_date));
			return false;
		}
		startTimeEdit.clearFocus();
		if (startTimeEdit != null && !startTimeEdit.getText().toString().matches(TIME_FORMAT)) {
			startTimeEdit.requestFocus();
			startTimeEdit.setError(getString(R.string.invalid_time));
			return false;
		}
		// Outside extended mode the end values are not checked, and getDateTimeMillis returns 0
		// for them if they cannot be parsed.
		if (settings.isExtendedMode()) {
			endDateEdit.clearFocus();
			if (endDateEdit != null && !endDateEdit.getText().toString().matches(DATE_FORMAT)) {
				endDateEdit.requestFocus();
				endDateEdit.setError(getString(R.string.invalid_date));
				return false;
			}
			endTimeEdit.clearFocus();
			if (endTimeEdit != null && !endTimeEdit.getText().toString().matches(TIME_FORMAT)) {
				endTimeEdit.requestFocus();
				endTimeEdit.setError(getString(R.string.invalid_time));
				return false;
			}
		}
		return true;
	}

	@SuppressLint("NotifyDataSetChanged")
	private void addPersonName() {
		// Blank or whitespace-only input is ignored; non-blank input is stored as typed, without
		// trimming.
		if (personNameView.getText().toString().trim().length() > 0) {
			final String newName = personNameView.getText().toString();
			// Duplicates are found by exact text, so a different case or extra spaces count as a
			// new name; a duplicate is rejected with a toast and the field is cleared.
			if (!personNames.contains(newName)) {
				personNames.add(newName);
				personNameView.setText(null);
				// The list grew in place, so the adapter must be told; without this the new row
				// would not appear.
				recyclerView.invalidate();
				if (recyclerView.getAdapter() != null) {
					recyclerView.getAdapter().notifyDataSetChanged();
				}
			} else {
				Toast.makeText(getApplicationContext(),
						getString(R.string.name_exists), Toast.LENGTH_LONG).show();
				personNameView.setText(null);
			}
		}
	}

	@Override
	@SuppressLint("NotifyDataSetChanged")
	public boolean onContextItemSelected(MenuItem item) {
		try {
			// Without an adapter the position is -1, which makes the lookup below throw; the catch
			// then skips the action.
			PersonAdapter adapter = (PersonAdapter) recyclerView.getAdapter();
			final int position = adapter != null
					? adapter.getContextPosition()
					: -1;
			final String name = personNames.get(position);

			// 200 and 300 are the ids that onCreateContextMenu gives to the edit and delete items.
			if (item.getItemId() == 200) {
				showEditPersonDialog(name, position);
			} else if (item.getItemId() == 300) {
				personNames.remove(position);
				if (recyclerView.getAdapter() != null) {
					recyclerView.getAdapter().notifyDataSetChanged();
				}
			}
		} catch (Exception e) {
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A successful result marks the next onResume as returning from this screen's own picker,
		// so biometric security does not close it.
		if (resultCode == Activity.RESULT_OK) {
			resultDelivered = true;
			Cursor cursor = null;
			// 1001 is the contact picker started by pickContact or after the contacts permission
			// is granted.
			if (requestCode == 1001) {
				try {
					Uri result = data.getData();
					String[] projection = {ContactsContract.Contacts.DISPLAY_NAME};
					cursor = getContentResolver().query(result, projection, null, null, null);
					if (cursor != null) {
						int columnIndex = cursor.getColumnIndex(projection[0]);
						if (cursor.moveToFirst()) {
							String displayName = cursor.getString(columnIndex);
							personNameView.setText(displayName);
							// The display name goes through the same path as typed input, so
							// duplicate and blank checks apply and the field is cleared
							// afterwards.
							addPersonName();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Only the person list, registered in onCreate, gets the edit and delete entries.
		if (v.getId() == R.id.recycler_view) {
			menu.clear();
			menu.add(Menu.NONE, 200, Menu.NONE, getString(R.string.edit));
			menu.add(Menu.NONE, 300, Menu.NONE, getString(R.string.delete));
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first grant result is checked because each request asks for a single
		// permission.
		if (requestCode == 100 && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

			fillCurrentLocation();
		} else if (requestCode == 200 && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

			startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 1001);
		}
		// Set for granted and denied results alike, because returning from the permission dialog
		// triggers onResume.
		resultDelivered = true;
	}

	// region android click handler

	@SuppressLint("NonConstantResourceId")
	private void onDatePickerClick(final View v, final boolean start) {
		try {
			final String dateStr = (start ? startDateEdit : endDateEdit).getText().toString();
			String dateStrOfDefault = currentDateString();
			final int day;
			final int month;
			final int year;
			// Text shorter than the 10-character dotted form opens the picker on today's date;
			// unparsable text of full length throws and no dialog is shown.
			if (dateStr.length() < 10) {
				day = Integer.parseInt(dateStrOfDefault.substring(0, 2));
				month = Integer.parseInt(dateStrOfDefault.substring(3, 5)) - 1;
				year = Integer.parseInt(dateStrOfDefault.substring(6, 10));
			} else {
				day = Integer.parseInt(dateStr.substring(0, 2));
				month = Integer.parseInt(dateStr.substring(3, 5)) - 1;
				year = Integer.parseInt(dateStr.substring(6, 10));
			}
			// The dialog takes a zero-based month, which is why one is subtracted above; the
			// choice goes to onDateSet for the same start or end field.
			DatePickerDialog dlg = new DatePickerDialog(AddContactActivity.this, (datePicker, pickedYear, pickedMonth, pickedDay) -> onDateSet(datePicker, pickedYear, pickedMonth, pickedDay, start),
					year, month, day);
			dlg.show();
		} catch (Exception e) {
		}
	}

	@SuppressLint("NonConstantResourceId")
	private void onTimePickerClick(final View v, final boolean start) {

		try {
			String timeStr = (start ? startTimeEdit : endTimeEdit).getText().toString();
			// As in getDateTimeMillis, short text starts the picker at 00:00; any parse failure
			// means no dialog.
			if (timeStr.length() < 5) {
				timeStr = "00:00";
			}
			final int hour = Integer.parseInt(timeStr.substring(0, 2));
			final int minute = Integer.parseInt(timeStr.substring(3, 5));

			// The final true selects the 24-hour clock, matching the HH:mm text the fields hold.
			TimePickerDialog dlg = new TimePickerDialog(AddContactActivity.this,
					(timePicker, pickedHour, pickedMinute) -> onTimeSet(timePicker, pickedHour, pickedMinute, start),
					hour, minute, true);
			dlg.show();
		} catch (Exception e) {
		}
	}

	@SuppressLint("NonConstantResourceId")
	private void onDateSet(DatePicker datePicker, int year, int month, int day,
						   boolean start) {
		// The picker reports a zero-based month, so one is added back before writing the text.
		String text = String.format(Locale.getDefault(),
				getString(R.string.date_placeholder),
				ContactUtil.twoDigits(day), ContactUtil.twoDigits(month + 1),
				ContactUtil.twoDigits(year));
		(start ? startDateEdit : endDateEdit).setText(text);
	}

	@SuppressLint("NonConstantResourceId")
	private void onTimeSet(TimePicker timePicker, int hour, int minute, boolean start) {
		final String timeStr = String.format(Locale.getDefault(),
				getString(R.string.time_placeholder),
				ContactUtil.twoDigits(hour), ContactUtil.twoDigits(minute));
		(start ? startTimeEdit : endTimeEdit).setText(timeStr);
	}

	/**
	 * Sets the end time to now; if that makes the end earlier than the start, the end date is
	 * moved forward one day, so start 23:50 and now 00:10 on the same date gives an end on the
	 * next day.
	 */
	private void endNow(View view) {
		final String timeStr = String.format(Locale.getDefault(),
				getString(R.string.time_placeholder),
				ContactUtil.twoDigits(Calendar.getInstance().get(HOUR_OF_DAY)),
				ContactUtil.twoDigits(Calendar.getInstance().get(Calendar.MINUTE)));
		endTimeEdit.setText(timeStr);
		Calendar currentDate;
		// Both values are reparsed from the field text after the end time was just rewritten
		// above.
		if (getDateTimeMillis(false) < getDateTimeMillis(true)) {
			currentDate = Calendar.getInstance();
			currentDate.setTimeInMillis(getDateTimeMillis(false));
			currentDate.add(Calendar.DAY_OF_MONTH, 1);
			endDateEdit.setText(String.format(Locale.getDefault(),
					getString(R.string.date_placeholder), ContactUtil.twoDigits(currentDate.get(DAY_OF_MONTH)),
					ContactUtil.twoDigits(currentDate.get(MONTH) + 1),
					ContactUtil.twoDigits(currentDate.get(YEAR))));
		}
	}

	/**
	 * Choosing a suggestion puts its text into the field first, so adding it works like pressing
	 * the add button.
	 */
	private void onPersonItemClick(AdapterView adapterView, View view, int position, long id) {
		addPersonName();
	}

	@SuppressLint("NotifyDataSetChanged")
	private void onNoContactsConfirmed(CheckBox skipPersons, DialogInterface dialog, int which) {
		switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				// The preference is only ever switched on here; leaving the box unchecked does not
				// clear a stored value.
				if (skipPersons.isChecked()) {
					settings.setDontShowAgain(skipPersons.isChecked());
				}
				saveContact();
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				dialog.dismiss();
				break;
		}
	}

	private void onAddNameClick(View view) {
		addPersonName();
	}

	@SuppressLint("NotifyDataSetChanged")
	private void applyPersonEdit(final int position, EditText input, DialogInterface dialog, int which) {
		// The edited name is appended, so it moves to the end of the list; it is trimmed but not
		// checked for duplicates or blank text.
		personNames.remove(position);
		personNames.add(input.getText().toString().trim());
		if (recyclerView.getAdapter() != null) {
			recyclerView.getAdapter().notifyDataSetChanged();
		}

	}

	private void onLocationClick(View view) {
		fillCurrentLocation();
	}

	private void fillCurrentLocation() {
		LocationManager locationManager = (LocationManager) getSystemService(
				Context.LOCATION_SERVICE);

		// Without fine location permission the request is made and the location is fetched later
		// from onRequestPermissionsResult with code 100.
		if (hasLocationPermission()) {
			Criteria locationCriteria = new Criteria();
			locationCriteria.setAccuracy(Criteria.ACCURACY_FINE);
			List<String> listProviders = locationManager.getAllProviders();
			Location lastLocation = null;

			// Takes the first provider in the manager's order that has any last known fix; no new
			// fix is requested, so with none cached the field stays unchanged.
			for (String provider : listProviders) {
				// Here either fine or coarse permission is enough; if both are missing the request
				// is made and the search stops.
				if (ContextCompat.checkSelfPermission(this,
						Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(this,
						Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					requestLocationPermission();
					return;
				}
				Location location = locationManager
						.getLastKnownLocation(provider);
				if (location != null) {
					lastLocation = location;
					break;
				}
			}

			// Reverse geocoding asks for at most one address and ignores any failure, leaving the
			// location field as it was.
			if (lastLocation != null) {
				double longitude;
				double latitude;
				latitude = lastLocation.getLatitude();
				longitude = lastLocation.getLongitude();
				try {
					// Geocoder support depends on the device; without it only a log entry is
					// written.
					if (!Geocoder.isPresent()) {
						Log.e(AppConstants.appName, "Geocoder not available");
						return;
					}
					Geocoder geoCoder = new Geocoder(getApplicationContext(),
							Locale.getDefault());
					List<Address> addresses = geoCoder.getFromLocation(latitude,
							longitude, 1);
					if (addresses != null && addresses.size() > 0) {
						Address address = addresses.get(0);
						String addressText = "";
						if (address.getAddressLine(0) != null)
							addressText = address.getAddressLine(0);
						// remove part after comma
						if (addressText.contains(",")) {
							addressText = addressText.substring(0,
									addressText.indexOf(","));
						}
						// The text is written only when a locality exists: a first address line
						// "A, B" with locality "C" becomes "A, C", and without a locality nothing
						// is set.
						if (address.getLocality() != null) {
							if (addressText.length() > 0)
								addressText += ", ";
							addressText += address.getLocality();
							locationView.setText(addressText);
						}
					}
				} catch (Exception e) {
				}
			}

		} else {
			requestLocationPermission();

		}

	}

	// endregion android click handler

	// region helper

	private static void formatDateField(final View v, final boolean hasFocus) {
		// Runs when the field loses focus; exactly 8 characters get dots inserted, so "12345678"
		// becomes "12.34.5678", and other lengths are left as typed.
		if (!hasFocus) {
			EditText editText = (EditText) v;
			String value = editText.getText().toString();
			if (value.length() == 8) {
				try {
					value = value.substring(0, 2) + "." + value.substring(2, 4)
							+ "." + value.substring(4, 8);
					editText.setText(value);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Exactly 4 characters become HH:mm on focus loss, so "0930" turns into "09:30".
	 */
	private static void formatTimeField(final View v, final boolean hasFocus) {
		if (!hasFocus) {
			EditText editText = (EditText) v;
			String value = editText.getText().toString();
			if (value.length() == 4) {
				try {
					value = value.substring(0, 2) + ":" + value.substring(2, 4);
					editText.setText(value);
				} catch (Exception e) {
				}
			}
		}
	}

	@NonNull
	private String defaultEndDate() {
		// Uses the same 30-minute offset as the default end time so both end fields describe one
		// moment.
		Calendar endDate = Calendar.getInstance();
		endDate.add(Calendar.MINUTE, 30);
		return String.format(Locale.getDefault(), getString(R.string.date_placeholder),
				ContactUtil.twoDigits(endDate.get(DAY_OF_MONTH)),
				ContactUtil.twoDigits(endDate.get(MONTH) + 1),
				ContactUtil.twoDigits(endDate.get(YEAR)));
	}

	/**
	 * Same conversion as formatDateField, attached to the end date field.
	 */
	private static void formatEndDateField(final View v, final boolean hasFocus) {
		if (!hasFocus) {
			EditText editText = (EditText) v;
			String value = editText.getText().toString();
			if (value.length() == 8) {
				try {
					value = value.substring(0, 2) + "." + value.substring(2, 4)
							+ "." + value.substring(4, 8);
					editText.setText(value);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Same conversion as formatTimeField, attached to the end time field.
	 */
	private static void formatEndTimeField(final View v, final boolean hasFocus) {
		if (!hasFocus) {
			EditText editText = (EditText) v;
			String value = editText.getText().toString();
			if (value.length() == 4) {
				try {
					value = value.substring(0, 2) + ":" + value.substring(2, 4);
					editText.setText(value);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Without contacts access the picker is not started here; the grant result for code 200 starts
	 * it instead.
	 */
	private void pickContact(View v) {
		if (hasContactsPermission()) {
			Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(intent, 1001);
		} else {
			requestContactsPermission();
		}
	}

	/**
	 * Acts as a single-choice toggle: tapping the marked view clears it to category 0, tapping
	 * another clears all six and marks only that one.
	 */
	private void toggleCategory(final View view) {
		final TextView categoryView = (TextView) view;
		if (categoryView.getText().length() > 0) {
			categoryView.setText(null);
		} else {
			clearCategories();
			categoryView.setText("X");
		}
	}

	// endregion helper

}
