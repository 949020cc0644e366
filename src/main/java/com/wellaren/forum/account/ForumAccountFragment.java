/*
 * Shows one forum module's account screen as two cards, one with account actions and one with
 * forum info. onCreate keeps the application context, and onActivityCreated reads the module id,
 * looks up its module and starts LoadAccountTask. That task, off the main thread, loads the forum
 * config if missing and signs in with stored credentials if no user is set. Back on the UI thread
 * it builds fresh cards whose rows depend on sign-in state and config flags, then fades out the
 * progress bar. Row taps open forum activities with the module id, sign-out clears the user and
 * stored credentials, and the menu offers refresh and search.
 */
package com.wellaren.forum.account;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSettingsActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.model.forum.ForumModule;
import com.wellaren.forum.BaseFragment;
import com.wellaren.context.ApplicationContext;
import com.wellaren.util.ColorUtils;
import com.wellaren.util.ErrorLogger;
import com.wellaren.task.AsyncLoadTask;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.naa.songs.telugu.knr.group.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

public final class ForumAccountFragment extends BaseFragment implements SearchView.OnCloseListener, SearchView.OnQueryTextListener {
	
	// Fields
	protected long moduleId;
	/**
	 * Set in onCreate and used almost everywhere for the theme config, forumManager and
	 * credentialStore, so onCreate must run before any other method here.
	 */
	protected ApplicationContext appContext;
	/**
	 * Card views found in onActivityCreated and kept hidden until the first load finishes.
	 */
	private CardViewNative accountCard;
	private CardViewNative forumCard;
	/**
	 * Most recent load; refresh reads its status so that only one load runs at a time.
	 */
	private LoadAccountTask loadTask;
	/**
	 * Module looked up by moduleId; its user and config decide which rows both cards show, and
	 * sign-out sets its user to null.
	 */
	private ForumModule account;
	private SearchView searchView;
	/**
	 * Set in onCreateOptionsMenu and collapsed after a query is submitted.
	 */
	protected MenuItem searchItem = null;
	
	/**
	 * Account actions for the current module, built fresh on each load; it reads account only when
	 * init() runs, so a later change to sign-in state shows only after the next load.
	 */
	public final class AccountCard extends CardWithList {
		@Override
		protected CardHeader initCardHeader() {
			// The user name becomes the title only when signed in and the name is non-empty;
			// otherwise the generic title is used and iconUrl stays null, which selects a default
			// avatar.
			AccountHeader header = new AccountHeader(mContext);
			
			if (account.isSignedIn() && !TextUtils.isEmpty(account.user.userName)) {
				header.mTitle = account.user.userName;
				header.iconUrl = account.user.avatarUrl;
			} else {
				header.mTitle = getString(R.string.account);	
			}
			return header;
		
		}
		
		@Override
		protected void initCard() {
			this.setShadow(false);

		}
		
		/**
		 * Header in the shared header layout; iconUrl picks a remote avatar or, when empty, a
		 * bundled one.
		 */
		public final class AccountHeader extends CardHeader {
			
			public String iconUrl;
			
			public AccountHeader(Context context) {
				super(context, R.layout.forum_account_cardwithlist_header_main);
			}
			
			@Override
			public final void setupInnerViewElements(View view) {
				if (view != null) {
					SimpleDraweeView imgIco = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
					if (imgIco != null) {
						try {
							// A null or empty URL shows the bundled avatar for the theme: the
							// config value "DARK" picks the dark drawable and any other value the
							// light one.
							if (TextUtils.isEmpty(iconUrl)) {
								if (appContext.configManager.config.PrimaryBgColor.equals("DARK")) {
									imgIco.setController(Fresco.newDraweeControllerBuilder()
											.setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark).build())
											.setAutoPlayAnimations(false)
											.setOldController(imgIco.getController())
											.build());
								} else {
									imgIco.setController(Fresco.newDraweeControllerBuilder()
											.setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light).build())
											.setAutoPlayAnimations(false)
											.setOldController(imgIco.getController())
											.build());
								}
							} else {
								// setOldController lets Fresco reuse this view's existing
								// controller, and animated avatars are not auto-played.
								imgIco.setController(Fresco.newDraweeControllerBuilder()
										.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(iconUrl)).build())
										.setAutoPlayAnimations(false)
										.setOldController(imgIco.getController())
										.build());
							}
						} catch (Exception ex) {
							// Failures building the image request are logged and leave the icon as
							// it was; the title below is still set.
							ErrorLogger.log(ex);
						}
					}

					TextView txtTitle = (TextView) view.findViewById(R.id.card_header_title);
					if (txtTitle != null) {
						txtTitle.setText(mTitle);
						
						// The title color follows the same "DARK" or other theme switch as the
						// layouts.
						if (appContext.configManager.config.PrimaryBgColor.equals("DARK")) {
							txtTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));		
						} else {
							txtTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
						}
					}
				}
			}
		}
				
		/**
		 * One row of the account card; action selects what a tap does, and value is never set by
		 * initChildren, so it stays null.
		 */
		public final class AccountItem extends DefaultListObject {
			
			public String label;
			public String value;
			public int iconResId;
			public String action;
			
			public AccountItem(Card card) {
				super(card);
				// Each item installs its own listener, which dispatches on the tapped item's
				// action string.
				this.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public final void onItemClick(ListObject card) {
						// Every item built in initChildren() sets an action. A value not matched below
						// makes the tap do nothing.
						AccountItem Item = (AccountItem)card;
						// Each navigation branch starts the target activity with the module id
						// under "ARG_MODULE_ID".
						if (Item.action.equals("MESSAGE")) {
							Intent intent;
							intent = new Intent(appContext, ForumMessageActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							getActivity().startActivity(intent);
						} else if (Item.action.equals("CONVERSATION")) {
							Intent intent;
							intent = new Intent(appContext, ForumConversationActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							getActivity().startActivity(intent);
						} else if (Item.action.equals("SETTINGS")) {
							Intent intent;
							intent = new Intent(appContext, ForumSettingsActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							getActivity().startActivity(intent);
						} else if (Item.action.equals("PEOPLE")) {
							Intent intent;
							intent = new Intent(appContext, ForumPeopleActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							getActivity().startActivity(intent);
						} else if (Item.action.equals("PROFILE")) {
							// Sign-in state is checked at tap time, not when the list was built,
							// and the user name and id sent to the profile screen are read at that
							// moment too.
							if (account.isSignedIn()) {
								Intent intent;
								intent = new Intent(appContext, ForumProfileActivity.class);
								intent.putExtra("ARG_MODULE_ID", moduleId);
								intent.putExtra("ARG_USER_NAME", account.user.userName);
								intent.putExtra("ARG_USER_ID", account.user.userId);
								getActivity().startActivity(intent);
							}
						} else if (Item.action.equals("SIGNIN")) {
							Intent intent;
							intent = new Intent(appContext, ForumSignInActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							// Sign-in and sign-up are started through the host activity with
							// request codes 3 and 7, so their results go to the activity's
							// onActivityResult.
							getActivity().startActivityForResult(intent, 3);
						} else if (Item.action.equals("SIGNUP")) {
							Intent intent;
							intent = new Intent(appContext, ForumSignUpActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							getActivity().startActivityForResult(intent, 7);
						} else if (Item.action.equals("SIGNOUT")) {
							// Sign-out asks for confirmation first; the "no" button has no
							// listener and only dismisses the dialog.
							new AlertDialog.Builder(getActivity())
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setMessage(getString(R.string.sign_out_prompt))
							.setPositiveButton(getString(R.string.yes),
									new DialogInterface.OnClickListener() {
										@Override
										public final void onClick(DialogInterface dialog,
												int which) {
											// clear user context
											account.user = null;
											// Email and password are cleared in the store that
											// loadAccount later reads credentials from.
											appContext.credentialStore.setEmail(account, null);
											appContext.credentialStore.setPassword(account, null);
											// The server sign-out runs in the background while the
											// activity refreshes at once, without waiting for it.
											new SignOutTask().execute();
											((MainActivity)getActivity()).refresh();
										}
									}).setNegativeButton(getString(R.string.no), null)
									.show();
						}												
					}
				});
			}
		}

		/**
		 * Replaced by each initChildren call.
		 */
		private List<ListObject> cards;
		
		public AccountCard(Context context) {
			super(context);
		}

		@Override
		protected final List<ListObject> initChildren() {
			// Signed out, the list is sign-in plus an optional sign-up; signed in, it is messages
			// and conversations when enabled, then profile and sign out. For example, signed in
			// with messages on and conversations off gives MESSAGE, PROFILE, SIGNOUT.
			cards = new ArrayList<ListObject>();
			if (!account.isSignedIn()) {
				final AccountItem signInCard = new AccountItem(AccountCard.this);
				signInCard.label = getString(R.string.sign_in);
				signInCard.action = "SIGNIN";
				signInCard.iconResId = R.drawable.ic_person_grey600_18dp;

				cards.add(signInCard);
			}
			
			if (!account.isSignedIn()) {
				// Sign-up needs a loaded config whose flag is exactly "1"; a null config, null
				// flag or any other value hides it.
				if (account.config != null && account.config.signUpEnabled != null && account.config.signUpEnabled.equals("1")) {
					final AccountItem signUpCard = new AccountItem(AccountCard.this);
					signUpCard.label = getString(R.string.sign_up);
					signUpCard.action = "SIGNUP";
					signUpCard.iconResId = R.drawable.ic_person_grey600_18dp;

					cards.add(signUpCard);
				}
			}
			
			if (account.isSignedIn() && account.isMessageEnabled()) {
				final AccountItem messageCard = new AccountItem(AccountCard.this);
				messageCard.label = getString(R.string.messages);
				messageCard.action = "MESSAGE";
				messageCard.iconResId = R.drawable.ic_message_grey600_18dp;

				cards.add(messageCard);
			}
			
			if (account.isSignedIn() && account.isConversationEnabled()) {
				final AccountItem conversationCard = new AccountItem(AccountCard.this);
				conversationCard.label = getString(R.string.conversations);
				conversationCard.action = "CONVERSATION";
				conversationCard.iconResId = R.drawable.ic_message_grey600_18dp;

				cards.add(conversationCard);
			}
			
			if (account.isSignedIn()) {
				final AccountItem profileCard = new AccountItem(AccountCard.this);
				profileCard.label = getString(R.string.profile);
				profileCard.action = "PROFILE";
				profileCard.iconResId = R.drawable.ic_account_circle_grey600_48dp;

				cards.add(profileCard);
			}
			
			if (account.isSignedIn()) {
				final AccountItem signOutCard = new AccountItem(AccountCard.this);
				signOutCard.label = getString(R.string.sign_out);
				signOutCard.action = "SIGNOUT";
				signOutCard.iconResId = R.drawable.ic_person_grey600_18dp;

				cards.add(signOutCard);
			}
			
			return cards;
		}

		@Override
		public final View setupChildView(ListObject card, View parent) {
			// The row layout from getChildLayoutId must contain row_label, row_value and icon.
			TextView txtLabel = (TextView) parent.findViewById(R.id.row_label);
			TextView txtValue = (TextView) parent.findViewById(R.id.row_value);
			ImageView imgIcon = (ImageView) parent.findViewById(R.id.icon);

			AccountItem Item = (AccountItem) card;
			txtLabel.setText(Item.label);
			txtValue.setText(Item.value);
			imgIcon.setImageResource(Item.iconResId);
			// Every row icon gets the same fixed ARGB tint, with alpha 200 out of 255.
			imgIcon.setColorFilter(Color.argb(200, 60, 178, 239));

			return parent;
		}

		@Override
		public final int getChildLayoutId() {
			// Rows use the dark layout only when the theme config is exactly "DARK".
			if (appContext.configManager.config.PrimaryBgColor.equals("DARK")) {
				return R.layout.forum_account_cardwithlist_item_dark;
			} else {
				return R.layout.forum_account_cardwithlist_item_light;
			}
		}
	}
	
	/**
	 * Forum-wide entries, rebuilt on each load like the account card.
	 */
	public final class ForumInfoCard extends CardWithList {
		@Override
		protected CardHeader initCardHeader() {
			// iconUrl is never set here, so ForumHeader hides its icon and shows only the title.
			ForumHeader header = new ForumHeader(mContext);
			header.mTitle = getString(R.string.forum);
			return header;
		}

		@Override
		protected void initCard() {
			this.setShadow(false);
		}

		@Override
		public final View setupChildView(ListObject card, View parent) {
			TextView txtLabel = (TextView) parent.findViewById(R.id.row_label);
			TextView txtValue = (TextView) parent.findViewById(R.id.row_value);
			ImageView imgIcon = (ImageView) parent.findViewById(R.id.icon);

			InfoCardItem Item = (InfoCardItem) card;
			txtLabel.setText(Item.label);
			txtValue.setText(Item.value);
			imgIcon.setImageResource(Item.iconResId);
			imgIcon.setColorFilter(Color.argb(200, 60, 178, 239));

			return parent;
		}

		@Override
		public final int getChildLayoutId() {
			if (appContext.configManager.config.PrimaryBgColor.equals("DARK")) {
				return R.layout.forum_account_cardwithlist_item_dark;
			} else {
				return R.layout.forum_account_cardwithlist_item_light;
			}
		}

		public final class ForumHeader extends CardHeader {
			
			public String iconUrl;
			
			public ForumHeader(Context context) {
				super(context, R.layout.forum_account_cardwithlist_header_main);
			}
			
			@Override
			public final void setupInnerViewElements(View view) {
				if (view != null) {
					SimpleDraweeView imgIco = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
					if (imgIco != null) {
						// With no URL the icon is hidden entirely rather than given a default
						// image.
						if (TextUtils.isEmpty(iconUrl)) {
							imgIco.setVisibility(View.GONE);
						} else {
							try {
								imgIco.setController(Fresco.newDraweeControllerBuilder()
										.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri
												.parse(iconUrl)).build())
										.setAutoPlayAnimations(false)
										.setOldController(imgIco.getController()).build());
							} catch (Exception ex) {
								ErrorLogger.log(ex);
							}
						}
					}

					TextView txtTitle = (TextView) view.findViewById(R.id.card_header_title);
					if (txtTitle != null) {
						txtTitle.setText(mTitle);
						
						if (appContext.configManager.config.PrimaryBgColor.equals("DARK")) {
							txtTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));		
						} else {
							txtTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
						}
					}
				}
			}
		}
		
		public final class InfoCardItem extends DefaultListObject {
			
			public String label;
			public String value;
			public int iconResId;
			public String action;
			
			public InfoCardItem(Card card) {
				super(card);
				this.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public final void onItemClick(ListObject card) {
						// Only "STATISTICS" and "PEOPLE" act; the people screen gets the same
						// module id as the statistics screen.
						InfoCardItem Item = (InfoCardItem)card;
						if (Item.action.equals("STATISTICS")) {
							Intent intent;
							intent = new Intent(appContext, ForumStatisticsActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							getActivity().startActivity(intent);
						} else if (Item.action.equals("PEOPLE")) {
							Intent intent;
							intent = new Intent(appContext, ForumPeopleActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							getActivity().startActivity(intent);
						}												
					}
				});
			}
		}

		private List<ListObject> cards;
		
		public ForumInfoCard(Context context) {
			super(context);
		}

		@Override
		protected final List<ListObject> initChildren() {
			cards = new ArrayList<ListObject>();
			
			// People list: needs forum config, and is open to guests or requires sign-in
			if (account.config != null && !account.isMemberListDisabled()
					&& (account.config.guestMemberListEnabled != null && account.config.guestMemberListEnabled.equals("1")
							|| account.isSignedIn())) {
				// For example, a guest with the guest flag "1" and the member list not disabled
				// sees People, while a guest with "0" sees only Statistics.
				final InfoCardItem peopleCard = new InfoCardItem(ForumInfoCard.this);
				peopleCard.label = getString(R.string.people);
				peopleCard.action = "PEOPLE";
				peopleCard.iconResId = R.drawable.ic_group_grey600_48dp;

				cards.add(peopleCard);
			}
			
			// Statistics is added unconditionally, so this card always has one or two rows.
			final InfoCardItem statisticsCard = new InfoCardItem(ForumInfoCard.this);
			statisticsCard.label = getString(R.string.statistics);
			statisticsCard.action = "STATISTICS";
			statisticsCard.iconResId = R.drawable.ic_view_list_grey600_18dp;

			cards.add(statisticsCard);

			return cards;
		}
	}

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu would never be invoked for this fragment.
        setHasOptionsMenu(true);
        
        // The application context is cast to the app's own class; onCreateView reads its config,
        // so this must come first.
        appContext = (ApplicationContext) getActivity()
				.getApplicationContext();
    }
    
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view;
		// The screen layout follows the same "DARK" theme switch as the card rows.
		if (appContext.configManager.config.PrimaryBgColor.equals("DARK")) {
			view = inflater.inflate(R.layout.forum_account_dark, null);
		} else {
			view = inflater.inflate(R.layout.forum_account_light, null);
		}
		return view;
	}
	
	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Data
		moduleId = this.getArguments().getLong("ARG_MODULE_ID");
		// The module id comes from the fragment arguments; Bundle.getLong returns 0 when the key
		// is absent.
		account = appContext.forumManager.getModule(moduleId);
		
		// Cards
		accountCard = (CardViewNative) getActivity().findViewById(R.id.card_account);
		// Both cards stay hidden until LoadAccountTask's onPostExecute fills them and makes them
		// visible.
		accountCard.setVisibility(View.GONE);
		
		forumCard = (CardViewNative) getActivity().findViewById(R.id.card_forum);
		forumCard.setVisibility(View.GONE);
		
		// Load Account Async
		loadTask = new LoadAccountTask();
		// Loading runs off the main thread because loadAccount may sign in.
		loadTask.execute();

	}
	
	@Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_browse_option_menu, menu);
        try {
        	MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
        	searchItem = menu.findItem(R.id.menu_search);
        	// Search is shown only when guest search is enabled or the user is signed in, and only
        	// inside MainActivity; otherwise the item is hidden.
        	if ((account.isGuestSearchEnabled() || account.isSignedIn()) && (getActivity() instanceof MainActivity)) {
        		searchItem.setVisible(true);
        		searchView = (SearchView) searchItem.getActionView();
				try {
					searchView.setIconifiedByDefault(true);
					searchView.setQueryHint(getString(R.string.search_hint));

					// Searchable info comes from the host activity's component, which ties the
					// view to that activity's search setup.
					SearchManager searchManager = (SearchManager) appContext
							.getSystemService(Context.SEARCH_SERVICE);
					if (searchManager != null) {
						SearchableInfo info = searchManager
								.getSearchableInfo(getActivity()
										.getComponentName());
						searchView.setSearchableInfo(info);
					}
					
					// This fragment handles query submit and close itself.
					searchView.setOnQueryTextListener(this);
					searchView.setOnCloseListener(this);
				} catch (Exception ex) {
					ErrorLogger.log(ex);
				}

				// Icons are white or black depending on which contrasts with the action bar color;
				// an unparsable color string makes Color.parseColor throw, and the outer catch
				// logs it.
				if (ColorUtils.getContrastColor(Color.parseColor(appContext.configManager.config.ActionBarBgColor))==Color.WHITE) {
					refreshItem.setIcon(R.drawable.ic_refresh_white_24dp);
					searchItem.setIcon(R.drawable.ic_search_white_24dp);
				} else {
					refreshItem.setIcon(R.drawable.ic_refresh_black_24dp);
					searchItem.setIcon(R.drawable.ic_search_black_24dp);
				}
	        } else {
	        	searchItem.setVisible(false);
	        }
        	
        } catch (Exception ex) {
        	ErrorLogger.log(ex);
        }
    }
	
	@Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        case R.id.menu_refresh:
	            // A refresh starts a new load only when none exists or the last one has finished,
	            // so taps during a load are ignored.
	            if (loadTask == null
	                    || loadTask.status == AsyncLoadTask.TaskStatus.FINISHED) {
	            	loadTask = new LoadAccountTask();
					loadTask.execute();
	            }
	            break;
        }

        // The refresh case falls through to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }
	
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 111 triggers a reload.
		if (requestCode == 111) {
			loadTask = new LoadAccountTask();
			loadTask.execute();
		}	
	}
	
	/**
	 * Runs on the background thread and returns true when config and sign-in steps finish without
	 * throwing, or false after logging. onPostExecute rebuilds the cards whatever this returns.
	 */
	private Boolean loadAccount() {
		try {
			// The config is fetched only once per module, while it is still null.
			if (account.config == null) {
				appContext.forumManager.loadConfig(moduleId);
			}

			if (account.user == null) {
				// Stored credentials are handed to the manager only when it has none; after
				// sign-out both places are cleared.
				if (!appContext.forumManager.hasCredentials()) {
					String email = appContext.credentialStore
							.getEmail(account);
					String password = appContext.credentialStore
							.getPassword(account);
					appContext.forumManager.setCredentials(email, password);
				}

				// Sign-in is attempted only while the module has no user, so a refresh while
				// signed in does not sign in again.
				appContext.forumManager.signIn(moduleId);
			}
			
			return true;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
		
		return false;
	}
	
	/**
	 * Shows the progress bar, runs loadAccount, then rebuilds both cards.
	 */
	private final class LoadAccountTask extends AsyncLoadTask {
		@Override
		protected final void onPostExecute(Object result) {
			// If the fragment has been detached by the time loading ends, nothing is rebuilt.
			if (isAdded()) {
				AccountCard card = new AccountCard(appContext);
				card.init();

				// The first load attaches the card. Later loads pass the new card to the existing
				// view through replaceCard(card) instead.
				if (accountCard.getCard() == null) {
					accountCard.setCard(card);
				} else {
					accountCard.replaceCard(card);
				}
				
				accountCard.setVisibility(View.VISIBLE);
				
				ForumInfoCard forumCardObj = new ForumInfoCard(appContext);
				forumCardObj.init();

				// The forum card follows the same first-attach or replace rule as the account
				// card.
				if (forumCard.getCard() == null) {
					forumCard.setCard(forumCardObj);
				} else {
					forumCard.replaceCard(forumCardObj);
				}
				
				forumCard.setVisibility(View.VISIBLE);
				
				try {
					// The progress bar is faded out, then hidden by HideProgressListener; a
					// missing view skips this.
					if (getView() != null) {
						final ProgressBar progressBar = (ProgressBar)getView().findViewById(R.id.progress);
						Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
						anim.setAnimationListener(new HideProgressListener(progressBar));
						progressBar.startAnimation(anim);
					}
				} catch (Exception ex) {
					ErrorLogger.log(ex);
				}
			}
		}

		@Override
		protected final Object doInBackground() {			
			return loadAccount();
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPreExecute() {
			try {
				// If the view does not exist yet, the lookup throws and is only logged, so the
				// load still runs.
				getView().findViewById(R.id.progress).setVisibility(View.VISIBLE);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}
	}
	
	/**
	 * Hides the bar when the fade ends, so it stays hidden instead of coming back at full opacity
	 * after the animation.
	 */
	final class HideProgressListener implements Animation.AnimationListener {

        private ProgressBar progressBar;

        public HideProgressListener(ProgressBar bar) {
            this.progressBar = bar;
        }

        @Override
        public final void onAnimationStart(Animation animation) {
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

    }
	
	/**
	 * Signs out on the server for this module and clears the email and password held by
	 * forumManager.
	 */
	private final class SignOutTask extends AsyncLoadTask {
		private boolean signedOut;
		
		@Override
		protected final void onPostExecute(Object result) {
			try {
				isAdded();
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}

		@Override
		protected final Object doInBackground() {
			// The outcome is kept in signedOut, but the UI refresh at the tap does not wait for
			// it.
			this.signedOut = appContext.forumManager.signOut(moduleId);
			appContext.forumManager.email = null;
			appContext.forumManager.password = null;
			return null;
		}

		@Override
		protected final void onCancelled() {
			
		}

		@Override
		protected final void onPreExecute() {
			
		}
	}

	/**
	 * Returning false lets SearchView perform its default close behavior.
	 */
	@Override
	public final boolean onClose() {
		return false;
	}

	@Override
	public final boolean onQueryTextSubmit(String query) {
		Intent intent = new Intent(appContext, ForumSearchActivity.class);
		intent.putExtra("ARG_MODULE_ID", moduleId);
		intent.putExtra("ARG_SEARCH_QUERY", query);
		getActivity().startActivity(intent);
		searchItem.collapseActionView();
		return true;
	}

	@Override
	public final boolean onQueryTextChange(String newText) {
		// Typing does nothing here, and false leaves the default behavior in place.
		return false;
	}
}
