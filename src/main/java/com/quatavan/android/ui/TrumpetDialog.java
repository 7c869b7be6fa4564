/*
 * Dialog for choosing, adding and renaming the logged-in account's trumpets through the /trumpet
 * endpoints. open() either applies the account's stored trumpet at once, when trumpets are
 * disabled, or shows the dialog and loads the list. TrumpetAdapter renders that list through one
 * TrumpetItemHolder per row view. Row 0 runs a 15-second countdown that enters its trumpet
 * automatically unless a click first sets countdownHalted. Entering hides the dialog and posts a
 * check; on success applyTrumpet stores the trumpet on the account and dismisses. Adding puts the
 * new trumpet first, and a renamed remark is changed locally only after the server accepts it.
 */
package com.quatavan.android.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import okhttp3.Response;
import com.quatavan.android.R;
import com.quatavan.android.core.SdkStore;
import com.quatavan.android.data.ApiResponse;
import com.quatavan.android.data.TrumpetData;
import com.quatavan.android.event.YWHttpListener;
import com.quatavan.android.utils.YWHashMap;
import com.quatavan.android.utils.YWJson;
import com.quatavan.android.utils.YWUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

class TrumpetDialog extends BaseDialog {

	/**
	 * All views are looked up in setContentView, which the constructor calls, so they are set
	 * before any other method runs.
	 */
	private TextView     loadingView, submitView, switchView, accountView, subjoinView;
	private View         editorView, describeView;
	private ListView     trumpetList;
	private EditText     trumpetInput;
	private TrumpetAdapter adapter;
	/**
	 * The row whose editor was opened last; setActiveItem uses it so that opening another row's
	 * editor collapses this one.
	 */
	private TrumpetItemHolder activeItem;
	/**
	 * The holder last given the countdown; hide, onDismiss, onStop and every click stop it through
	 * this field.
	 */
	private TrumpetItemHolder loadingItem;
	// Set by the user's first click; the countdown then stays stopped through later layouts.
	private boolean countdownHalted;

	/**
	 * Back can cancel the dialog, but a touch outside it cannot.
	 */
	public TrumpetDialog() {
		setContentView(R.layout.quatavan_trumpets);
		setCanceledOnTouchOutside(false);
		setCancelable(true);
	}
	
	/**
	 * When the editor is open this closes it and clears the input; otherwise it opens the editor
	 * and focuses the input.
	 */
	private void toggleEditor() {
		if (editorView.getVisibility() == View.VISIBLE) {
			editorView.setVisibility(View.GONE);
			describeView.setVisibility(View.VISIBLE);
			trumpetInput.setText("");
		} else if (!isBusy()) {
			describeView.setVisibility(View.GONE);
			editorView.setVisibility(View.VISIBLE);
			trumpetInput.requestFocus();
		}
	}

	private void submitTrumpet() {
		// The form stays disabled, with the "submitting" label, until one of the callbacks
		// re-enables it.
		setFormEnabled(false);
		YWHashMap param = new YWHashMap("remark", trumpetInput.getText().toString());
		YWUtils.httpPost(SdkStore.getUserPhoneUrl("/trumpet/add"), param, new YWHttpListener() {
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				setFormEnabled(true);
			}

			@Override
			public void onSuccess(Response response) throws Throwable {
				ApiResponse result = checkSuccess(response);
				setFormEnabled(true);
				// The new trumpet is built from the response data and put first in the list, and
				// then toggleEditor switches the editor panel.
				adapter.addItem(YWJson.toBean(result.getData(), new TrumpetData()));
				toggleEditor();
			}
		});
	}

	private void loadTrumpets() {
		// This request sends no parameters. On failure the loading text turns into a retry button;
		// tapping it goes to onClick's ywLoading branch, which loads again.
		YWUtils.httpPost(SdkStore.getUserPhoneUrl("/trumpet/list"), null, new YWHttpListener() {

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				loadingView.setOnClickListener(TrumpetDialog.this);
				loadingView.setText(R.string.quatavan_error_retry);
			}

			@Override
			public void onSuccess(Response response) throws Throwable {
				// The response data must hold a "trumpetList" array. Each element is mapped to its
				// own TrumpetData, so three entries give three rows, and setItems replaces the
				// previous list.
				JSONArray trumpets = checkSuccess(response).getData().getJSONArray("trumpetList");
				List<TrumpetData> items = new ArrayList<>();
				for (int i = 0; i < trumpets.length(); i ++) {
					items.add(YWJson.toBean(trumpets.getJSONObject(i), new TrumpetData()));
				}
				adapter.setItems(items);
			}
		});
	}

	private void updateEmptyState() {
		// With an empty list only the loading view shows, holding the empty text. With any trumpet
		// it is hidden and the description and list are shown.
		boolean hasTrumpet = !adapter.trumpets.isEmpty();
		loadingView.setVisibility(hasTrumpet ? View.GONE : View.VISIBLE);
		for (View view : new View[]{describeView, trumpetList}) {
			view.setVisibility(hasTrumpet ? View.VISIBLE : View.GONE);
		}
		loadingView.setText(hasTrumpet ? R.string.quatavan_request_success : R.string.quatavan_trumpets_empty);
	}

	@Override
	public void hide() {
		super.hide();
		if (YWUtils.isNotEmpty(loadingItem)) {
			loadingItem.stopCountdown();
		}
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);

		if (view.getId() == R.id.ywSwitch) {
			cancel();
		} else if (view.getId() == R.id.ywLoading) {
			// The listener is removed so repeated taps cannot start more loads; a failed load sets
			// it again.
			loadingView.setOnClickListener(null);
			loadingView.setText(R.string.quatavan_loading_text);
			loadTrumpets();
		} else if (view.getId() == R.id.ywSubjoin) {
			toggleEditor();
		} else if(view.getId() == R.id.ywSubmit) {
			// The empty check gives its own hint; validateTrumpet repeats the check for
			// saveRemark, which has no such guard.
			if (YWUtils.isEmpty(trumpetInput.getText())) {
				YWUtils.shortToast(getString(R.string.quatavan_trumpet_hint));
			} else if (!isBusy() && validateTrumpet(trumpetInput.getText().toString())) {
				submitTrumpet();
			}
		}

		// Whatever was clicked, the countdown stops for good, because getView never restarts it
		// once this flag is set.
		countdownHalted = true;
		if (YWUtils.isNotEmpty(loadingItem)) {
			loadingItem.stopCountdown();
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (YWUtils.isNotEmpty(loadingItem)) {
			loadingItem.stopCountdown();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (YWUtils.isNotEmpty(loadingItem)) {
			loadingItem.stopCountdown();
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);

		accountView  = findViewById(R.id.ywAccount);
		switchView   = findViewById(R.id.ywSwitch);
		loadingView  = findViewById(R.id.ywLoading);
		describeView = findViewById(R.id.ywDescribe);
		subjoinView  = findViewById(R.id.ywSubjoin);
		editorView   = findViewById(R.id.ywEditor);
		trumpetInput = findViewById(R.id.ywTrumpet);
		submitView   = findViewById(R.id.ywSubmit);
		trumpetList  = findViewById(R.id.ywTrumpets);

		YWUtils.setSafeClickListener(switchView, this);
		YWUtils.setSafeClickListener(loadingView, this);
		YWUtils.setSafeClickListener(subjoinView, this);
		YWUtils.setSafeClickListener(submitView, this);

		accountView.setText(SdkStore.getLoginResult().getAccount().getAccountName());
		trumpetList.setAdapter(adapter = new TrumpetAdapter(getContext()));
	}

	private boolean validateTrumpet(String content) {
		// Accepts one or more ASCII letters or digits or CJK ideographs from U+4E00 to U+9FA5. For
		// example "abc123" passes, while "ab c" fails on the space and shows the validation toast.
		if (TextUtils.isEmpty(content) || !content.matches("^[0-9A-Za-z\u4e00-\u9fa5]+$")) {
			YWUtils.shortToast(getString(R.string.quatavan_trumpet_valid));
			return false;
		}
		return true;
	}

	private void verifyTrumpet(final TrumpetData trumpet) {
		// The dialog hides while the check runs and comes back on failure. On success the response
		// data is read with the same trumpet object as the target bean before it is applied.
		hide();
		YWUtils.httpPost(SdkStore.getUserPhoneUrl("/trumpet/check"), new YWHashMap("mTrumpetToken", trumpet.getTrumpetToken()), new YWHttpListener() {
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				show();
			}

			@Override
			public void onSuccess(Response response) throws Throwable {
				ApiResponse result = checkSuccess(response);
				applyTrumpet(YWJson.toBean(result.getData(), trumpet));
			}
		});
	}

	@Override
	public void applyLayoutParams(WindowManager.LayoutParams params) {
		super.applyLayoutParams(params);
		params.windowAnimations = R.style.quatavan_bottom_in_out;
		// Width and height both come from getDialogSize, which makes the window square.
		params.height = getDialogSize();
		params.width  = getDialogSize();
	}

	private void setActiveItem(TrumpetItemHolder itemHolder) {
		// Clicking the row that is already active again does not collapse it.
		if (YWUtils.isNotEmpty(activeItem) && activeItem != itemHolder) {
			activeItem.collapse();
		}
		activeItem = itemHolder;
	}

	private boolean isBusy() {
		return false;
	}

	private void setFormEnabled(boolean enabled) {
		trumpetInput.setEnabled(enabled);
		submitView.setEnabled(enabled);
		submitView.setText(enabled ? R.string.quatavan_trumpet_add : R.string.quatavan_submitting);
	}

	@Override
	public void open() {
		// When trumpets are disabled the dialog is never shown: the account's current trumpet is
		// applied again and the dialog is dismissed.
		if (!SdkStore.getLoginResult().isTrumpetEnabled()) {
			applyTrumpet(SdkStore.getLoginResult().getAccount().getTrumpet());
		} else {
			super.open();
			loadTrumpets();
		}
	}

	private void saveRemark(final TrumpetItemHolder holder, final TrumpetData trumpet, final String remark) {
		// No request is sent for an invalid remark, so the row's submit button is reset at once.
		if (!validateTrumpet(remark)) {
			holder.resetSubmitButton();
			return;
		}

		YWHashMap param = new YWHashMap("remark", remark).put("mTrumpetToken", trumpet.getTrumpetToken());
		YWUtils.httpPost(SdkStore.getUserPhoneUrl("/trumpet/set_remark"), param, new YWHttpListener() {
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				holder.resetSubmitButton();
			}

			@Override
			public void onSuccess(Response response) throws Throwable {
				checkSuccess(response);
				// The local remark is changed only after the server accepts it; rebinding the rows,
				// whichever trumpet the holder now shows, also closes the editor.
				trumpet.setRemark(remark);
				adapter.notifyDataSetChanged();
				holder.resetSubmitButton();
			}
		});
	}

	public void applyTrumpet(TrumpetData trumpet) {
		// The chosen trumpet is stored on the login result's account before the dialog closes.
		SdkStore.getLoginResult().getAccount().setTrumpet(trumpet);
		dismiss();
	}

	/**
	 * Recording the holder lets hide, dismiss, stop and clicks stop its countdown later.
	 */
	private void showLoadingItem(TrumpetItemHolder holder) {
		loadingItem = holder;
		holder.startCountdown();
	}

	/**
	 * There is one holder per inflated row view. It is kept as the view's tag and rebound to
	 * whichever trumpet that row shows. The holder is also the task posted on enterView for each
	 * countdown tick.
	 */
	public class TrumpetItemHolder extends YWUtils.Worker implements View.OnClickListener {

		private static final int maxSeconds = 15;
		private        View        editorView, containerView;
		private        TextView    submitView, enterView, cancelView;
		private        EditText    inputView;
		private        ProgressBar progressBar;
		private        TextView    nameView;
		private        View        writeView;
		private        TrumpetData trumpet;
		/**
		 * Counts the ticks since startCountdown; it is reset to 0 on each start.
		 */
		private        int         elapsedSeconds = 0;

		public TrumpetItemHolder(View container) {
			containerView = container.findViewById(R.id.ywTptView);
			editorView = container.findViewById(R.id.ywTptEditor);
			nameView = container.findViewById(R.id.ywTptName);
			writeView = container.findViewById(R.id.ywTptWrite);
			enterView = container.findViewById(R.id.ywTptEnter);
			inputView = container.findViewById(R.id.ywTptInput);
			cancelView = container.findViewById(R.id.ywTptCancel);
			submitView = container.findViewById(R.id.ywTptSubmit);
			progressBar = container.findViewById(R.id.ywTptDelay);
			progressBar.setMax(maxSeconds);

			YWUtils.setSafeClickListener(nameView, this);
			YWUtils.setSafeClickListener(writeView, this);
			YWUtils.setSafeClickListener(enterView, this);
			YWUtils.setSafeClickListener(cancelView, this);
			YWUtils.setSafeClickListener(submitView, this);
		}

		/**
		 * Rebinding sets both the name and the input to the saved remark and shows the name panel,
		 * so an unsaved edit is dropped.
		 */
		public void bindTrumpet(TrumpetData trumpet) {
			this.trumpet = trumpet;
			nameView.setText(trumpet.getRemark());
			inputView.setText(trumpet.getRemark());
			switchPanel(containerView, editorView);
		}

		public void collapse() {
			switchPanel(containerView, editorView);
			resetSubmitButton();
		}

		public void startCountdown() {
			// Pending ticks are removed first, so a restart cannot leave two tick chains running
			// on the same holder.
			stopCountdown();
			elapsedSeconds = 0;
			progressBar.setVisibility(View.VISIBLE);
			// The first tick runs at once; each later tick is posted 1000 ms after the one before.
			enterView.post(this);
		}

		public void stopCountdown() {
			enterView.removeCallbacks(this);
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onClick(View view) {
			if (view.getId() == R.id.ywTptName || view.getId() == R.id.ywTptWrite) {
				switchPanel(editorView, containerView);
				setActiveItem(this);
			} else if (view.getId() == R.id.ywTptEnter) {
				// The countdown's timeout also reaches this branch, through performClick.
				verifyTrumpet(trumpet);
			} else if (view.getId() == R.id.ywTptCancel) {
				// Cancelling puts back the saved remark and closes the editor.
				inputView.setText(trumpet.getRemark());
				switchPanel(containerView, editorView);
			} else if (view.getId() == R.id.ywTptSubmit){
				// Cancel is hidden and submit disabled until saveRemark calls resetSubmitButton
				// after invalid input, a failure or a success.
				cancelView.setVisibility(View.GONE);
				submitView.setText(R.string.quatavan_submitting);
				submitView.setEnabled(false);
				String remark = String.valueOf(inputView.getText());
				saveRemark(this, trumpet, remark);
			}

			// A click inside a row also halts the countdown, including the click that the timeout
			// performs itself.
			countdownHalted = true;
			stopCountdown();
		}

		@Override
		public void onRunning() throws Throwable {
			// Tracing the ticks: the tick at 0 sets progress 1 and counts to 1, then reposts. The
			// tick at 14 sets progress 15, counts to 15 and still reposts. The tick at 15 asks for
			// 16, which ProgressBar holds at its maximum of 15, then counts to 16 and clicks
			// enter, about 15 seconds after the start.
			progressBar.setProgress(elapsedSeconds + 1);
			// Once the countdown runs out, the trumpet is entered automatically
			if (++elapsedSeconds <= maxSeconds) {
				enterView.postDelayed(this, 1000);
			} else {
				enterView.performClick();
			}
		}

		/**
		 * Showing the editor focuses the input and toggles the keyboard; showing any other view
		 * hides the keyboard.
		 */
		public void switchPanel(View showView, View hideView) {
			showView.setVisibility(View.VISIBLE);
			hideView.setVisibility(View.GONE);
			if (showView == editorView) {
				inputView.requestFocus();
				YWUtils.toggleKeyboard();
			} else {
				YWUtils.hideKeyboard(showView);
			}
		}

		public void resetSubmitButton() {
			cancelView.setVisibility(View.VISIBLE);
			submitView.setText(R.string.quatavan_button_submit);
			submitView.setEnabled(true);
		}

	}

	/**
	 * The adapter keeps its own trumpets list and overrides the count, item and view methods to
	 * use it instead of ArrayAdapter's storage.
	 */
	public class TrumpetAdapter extends ArrayAdapter {

		public final int layoutRes;
		public final LayoutInflater inflater;
		public List<TrumpetData> trumpets;

		public TrumpetAdapter(@NonNull Context context) {
			super(context, R.layout.quatavan_item_trumpet);
			layoutRes = R.layout.quatavan_item_trumpet;
			trumpets = new ArrayList<>();
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return trumpets.size();
		}

		@Override
		public Object getItem(int position) {
			return getTrumpet(position);
		}

		@Override
		public long getItemId(int position) {
			// The item id is just the position, so it changes whenever a trumpet is inserted
			// before a row.
			return position;
		}

		@NonNull
		@Override
		public View getView(int position, View convertView, @NonNull ViewGroup parent) {
			TrumpetItemHolder itemHolder;
			// Row views are reused: a new view gets a holder stored as its tag, and a reused view
			// brings back the holder it already has.
			if (YWUtils.isEmpty(convertView)) {
				convertView = inflater.inflate(layoutRes, parent, false);
				itemHolder = new TrumpetItemHolder(convertView);
				convertView.setTag(itemHolder);
			} else {
				itemHolder = (TrumpetItemHolder) convertView.getTag();
			}
			// Only row 0 runs the auto-enter countdown, until the user's first click; a recycled
			// view arriving at any other position must stop the countdown it may still carry.
			if (position == 0 && !countdownHalted) {
				showLoadingItem(itemHolder);
			} else {
				itemHolder.stopCountdown();
			}
			itemHolder.bindTrumpet(trumpets.get(position));
			return convertView;
		}

		/**
		 * Replaces the list rather than appending; the empty-state views follow the list here and
		 * after addItem.
		 */
		private void setItems(List<TrumpetData> trumpets) {
			// The given list is kept as it is rather than copied; loadTrumpets builds a fresh one
			// for each load.
			this.trumpets = trumpets;
			notifyDataSetChanged();
			updateEmptyState();
		}

		private void addItem(TrumpetData trumpet) {
			// New trumpets go to the top, so the new item becomes row 0; the click that added it
			// has halted the countdown.
			trumpets.add(0, trumpet);
			notifyDataSetChanged();
			updateEmptyState();
		}

		public TrumpetData getTrumpet(int position) {
			return trumpets.get(position);
		}

	}

}
