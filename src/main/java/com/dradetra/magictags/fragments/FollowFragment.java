/*
 * Lists users in a RecyclerView under three toggle buttons: followers, people followed, and a
 * find-users tab that starts on suggested users. Follower and following entries arrive one at a
 * time through callbacks registered with the account manager in onResume and removed in onPause,
 * and are kept in uid-keyed maps from which the shown lists are rebuilt. Search text filters the
 * followers or following lists locally by name prefix, while in the find-users tab it starts an
 * account-manager search, one at a time, rerun when it ends if the text has since changed. When
 * logged out only a message is shown.
 */
package com.dradetra.magictags.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.dradetra.magictags.R;
import com.dradetra.magictags.adapters.FollowListAdapter;
import com.dradetra.magictags.application.AnalyticsApplication;
import com.dradetra.magictags.application.ThyngAccountManager;
import com.dradetra.magictags.application.data.UserSearch;
import com.dradetra.magictags.application.data.Users;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FollowFragment extends Fragment implements View.OnClickListener
{
  private ThyngAccountManager thyngAccountManager;

  /**
   * Inflated view that initViews searches, so it must be set before initViews runs.
   */
  private View rootView;

  private LinearLayout topLinearLayout;

  //The list of users displayed in the main screen
  FollowListAdapter followListAdapter;
  private RecyclerView followRecyclerView;
  private LinearLayoutManager rvLayoutManager;

  //buttons in the interface
  private Button followersButton;
  private Button followingButton;
  private Button findUsersButton;
  private SearchView searchView;
  private TextView errorMsgTextView;

  //the name of the logged in user
  private String userName;
  private Users userProfile;
  private String searchText;
  /**
   * Set by clearSearchQuery so the one text event raised by emptying the query box is consumed
   * without calling updateList.
   */
  private boolean justClearedSearchText = false;
  /**
   * True while the find-users tab shows the suggested list rather than search results; arriving
   * search results are displayed only when it is false.
   */
  private boolean viewingSuggestedUsers = true;
  /**
   * Guards against overlapping user searches; cleared by a result or by
   * setSearchInProgress(false) from the account manager.
   */
  private boolean isDoingSearchQuery = false;
  /**
   * The prefix of the user search running or last run; text typed meanwhile is searched when it
   * ends.
   */
  private String searchedText;

  /**
   * Rebuilt from followersMap and followingMap each time those tabs are shown; displayListBySearch
   * filters these copies.
   */
  private List<UserSearch> followersDetailedList = new ArrayList<>();
  private List<UserSearch> followingDetailedList = new ArrayList<>();
  /**
   * Results of the last find-users search; null until the first result arrives.
   */
  private List<UserSearch> allUsersList;
  /**
   * Set when the suggested-users request answers; onClick treats null or empty as a possible
   * connection problem.
   */
  private List<UserSearch> suggestedUsersList;

  //uid mapped to user table
  private HashMap<String, UserSearch> followersMap = new HashMap<>();
  /**
   * Keying by uid makes a repeated onAdd for the same user a no-op; followingMap is also handed to
   * every FollowListAdapter.
   */
  private HashMap<String, UserSearch> followingMap = new HashMap<>();

  /**
   * Empty public constructor, which the framework needs to recreate the fragment.
   */
  public FollowFragment()
  {

  }

  public static FollowFragment newInstance()
  {
    return new FollowFragment();
  }

  public static FollowFragment newInstance(Bundle args)
  {
    FollowFragment fragment = new FollowFragment();

    // Arguments are attached only when non-null.
    if (args != null)
    {
      fragment.setArguments(args);
    }

    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState)
  {
    // Inflate the layout for this fragment
    rootView = inflater.inflate(R.layout.fragment_follow, container, false);

    // load the views
    initViews();

    thyngAccountManager = AnalyticsApplication.getAccountManager();

    // Runs after initViews because it reads the buttons; with none selected, the suggested-users
    // callback selects the find-users tab when its list arrives.
    clearButtonSelections();

    //startup with the suggested users
    thyngAccountManager.getSuggestedUsers(updateSuggestedUsersCallback);
    viewingSuggestedUsers = true;

    // A null user name, from being logged out, shows the not-logged-in message and hides the
    // buttons, search box and list.
    userName = thyngAccountManager.isLoggedIn() ? thyngAccountManager.getCurrentUserName() : null;

    if (userName == null)
    {
      displayNotLogInMessage(true);
      hideContent(true);
    }
    else
    {
      userProfile = thyngAccountManager.getUserProfile();
      displayNotLogInMessage(false);
      hideContent(false);
    }

    return rootView;
  }

  @Override
  public void onResume()
  {
    super.onResume();

    // Registers live follower and following listeners whose callbacks fill the maps; nothing is
    // registered when no uid is available.
    String uid = thyngAccountManager.getCurrentUserGuid();

    if(uid != null)
    {
      thyngAccountManager.getUserProfileData(uid);

      thyngAccountManager.registerFollowerForUID(uid, updateFollowerListCallback);
      thyngAccountManager.registerFollowingForUID(uid, updateFollowingListCallback);
    }
  }

  @Override
  public void onPause()
  {
    super.onPause();

    // Unregistration uses the same uid as registration, so the listeners are removed.
    String uid = thyngAccountManager.getCurrentUserGuid();
    if( uid != null )
    {
      thyngAccountManager.unregisterFollowerForUID(uid);
      thyngAccountManager.unregisterFollowingForUID(uid);
    }
  }

  private void initViews()
  {
    followersButton = rootView.findViewById(R.id.followersBtn);
    followingButton = rootView.findViewById(R.id.followeringBtn);
    findUsersButton = rootView.findViewById(R.id.findUsersBtn);
    errorMsgTextView = rootView.findViewById(R.id.followErrorMsg);
    followRecyclerView = rootView.findViewById(R.id.followRecyclerview);
    topLinearLayout = rootView.findViewById(R.id.topLinearLayout);
    searchView = rootView.findViewById(R.id.searchView);

    LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());

    followRecyclerView = rootView.findViewById(R.id.followRecyclerview);
    followRecyclerView.setLayoutManager(layoutManager);

    DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), layoutManager.getOrientation());
    followRecyclerView.addItemDecoration(dividerItemDecoration);

    rvLayoutManager = (LinearLayoutManager) followRecyclerView.getLayoutManager();

    followersButton.setOnClickListener(this);
    followingButton.setOnClickListener(this);
    findUsersButton.setOnClickListener(this);

    followersButton.setSelected(false);
    followingButton.setSelected(false);
    findUsersButton.setSelected(false);

    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
    {
      @Override
      public boolean onQueryTextSubmit(String query)
      {
        // An empty query in the find-users tab returns to the suggested list; in the other tabs it
        // falls through to updateList with "", whose prefix matches every user, so the full list
        // reappears.
        if( query == null || query.length() == 0)
        {
          if(findUsersButton.isSelected())
          {
            viewingSuggestedUsers = true;
            // display suggested users
            displaySuggestedUsers();
            return false;
          }
        }

        viewingSuggestedUsers = false;

        if (!justClearedSearchText)
        {
          updateList(query);
        }
        else
        {
          justClearedSearchText = false;
        }

        return false;
      }

      @Override
      public boolean onQueryTextChange(String query)
      {
        // Same handling as on submit but run for every keystroke, so find-users searches start
        // while typing.
        if( query == null || query.length() == 0)
        {
          if(findUsersButton.isSelected())
          {
            viewingSuggestedUsers = true;
            // display suggested users
            displaySuggestedUsers();
            return false;
          }
        }

        viewingSuggestedUsers = false;

        if (!justClearedSearchText)
        {
          updateList(query);
        }
        else
        {
          justClearedSearchText = false;
        }

        return false;
      }
    });
  }

  private int getLastVisibleItemPosition()
  {
    return rvLayoutManager.findLastVisibleItemPosition();
  }

  private void updateList(String text)
  {
    if (text != null)
    {
      // Text is lowercased before matching, so local filtering compares it with the lower-case
      // searchable user name.
      searchText = text.toLowerCase();
      // With no tab selected only searchText is stored and nothing is shown.
      if (isAnyButtonSelected())
      {
        if(findUsersButton.isSelected())
        {
          // If we are in the findUsers page (all possible users page for the user to follow)
          // then we do a query with the text used to filter out data for
          // users whose name begins with the "startWith" field
          getUserSearchData(searchText, true);
        } else {
          // In the case of following or followers the already loaded
          // lists are filtered locally
          displayListBySearch();
        }
      }
    }
    else
    {
      searchText = null;
    }
  }

  private void getUserSearchData( String startsWith, boolean newSearch)
  {
    //when we query for the uses we don't want to start
    //the query again while it is underway
    if ( !isDoingSearchQuery )
    {
      if(thyngAccountManager == null)
      {
        thyngAccountManager = AnalyticsApplication.getAccountManager();
      }

      //we are doing a search query
      isDoingSearchQuery = true;
      // Remembered so setSearchInProgress can tell whether the text changed meanwhile; if "an" is
      // being searched and "ann" is typed, the call for "ann" is skipped here and run when the
      // account manager reports the search finished.
      searchedText = startsWith;

      thyngAccountManager.getSearchForUsersStartingWith(startsWith, updateUsersSearchListCallback);
    }
  }

  private void clearButtonSelections()
  {
    followersButton.setSelected(false);
    followingButton.setSelected(false);
    findUsersButton.setSelected(false);
  }

  private boolean isAnyButtonSelected()
  {
    return (followersButton.isSelected() || followingButton.isSelected() || findUsersButton.isSelected());
  }

  private void clearSearchQuery()
  {
    // Reset first so the flag is only raised when there was text to clear; with searchText already
    // null, setQuery is not called and no event needs consuming.
    justClearedSearchText = false;

    if (searchText != null)
    {
      justClearedSearchText = true;
      searchText = null;
      searchView.setQuery("", false);
      searchView.clearFocus();
    }
  }

  private void displayNotLogInMessage(boolean whetherToDisplay)
  {
    if (whetherToDisplay == true)
    {
      errorMsgTextView.setText(R.string.follow_not_logged_in_message);
      errorMsgTextView.setVisibility(View.VISIBLE);
      hideContent(whetherToDisplay);
    }
    else
    {
      errorMsgTextView.setVisibility(View.GONE);
      hideContent(whetherToDisplay);
    }
  }

  //this method is to hide content when user not log in
  private void hideContent(boolean value)
  {
    if (value == true)
    {
      followRecyclerView.setVisibility(View.GONE);
      topLinearLayout.setVisibility(View.GONE);
    }
    else
    {
      followRecyclerView.setVisibility(View.VISIBLE);
      topLinearLayout.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onClick(View v)
  {
    // Selections are cleared and the query emptied before the chosen button is selected, so the
    // text event raised by emptying the query does not act on the new tab.
    clearButtonSelections();
    errorMsgTextView.setVisibility(View.GONE);

    //make sure we have the user profile
    userProfile = thyngAccountManager.getUserProfile();

    clearSearchQuery();

    switch (v.getId())
    {
      case R.id.followersBtn:
        followersButton.setSelected(true);
        // An empty map shows a message in place of an empty list.
        if (!followersMap.isEmpty())
        {
          getFollowers();
        }
        else
        {
          followRecyclerView.setAdapter(null);
          errorMsgTextView.setText(R.string.follow_no_followers_msg);
          errorMsgTextView.setVisibility(View.VISIBLE);
        }
        break;

      case R.id.followeringBtn:
        followingButton.setSelected(true);
        if (!followingMap.isEmpty())
        {
          getFollowing();
        }
        else
        {
          followRecyclerView.setAdapter(null);
          errorMsgTextView.setText(R.string.follow_not_following_anyone_msg);
          errorMsgTextView.setVisibility(View.VISIBLE);
        }
        break;

      case R.id.findUsersBtn:
        viewingSuggestedUsers = true;
        findUsersButton.setSelected(true);
        if( suggestedUsersList != null && suggestedUsersList.size() > 0)
        {
          // display suggested users
          displaySuggestedUsers();
        } else {
          // Just in case we could not display the suggested users list
          followRecyclerView.setAdapter(null);
          errorMsgTextView.setText(R.string.follow_possible_connection_problem_msg);
          errorMsgTextView.setVisibility(View.VISIBLE);
        }
        break;
    }
  }

  private void getFollowers()
  {
    if (followersDetailedList == null)
    {
      followersDetailedList = new ArrayList<>();
    }

    followersDetailedList.clear();

    // Order follows HashMap iteration, not the order in which users were added.
    for( UserSearch userData: followersMap.values() )
    {
      followersDetailedList.add(userData);
    }

    displayList(followersDetailedList);
  }

  private void getFollowing()
  {
    if (followingDetailedList == null)
    {
      followingDetailedList = new ArrayList<>();
    }

    followingDetailedList.clear();

    for( UserSearch userData: followingMap.values() )
    {
      followingDetailedList.add(userData);
    }

    displayList(followingDetailedList);
  }


  private void displayAllUsers()
  {
    if( allUsersList != null && allUsersList.size() > 0 )
    {
      displayList(allUsersList);
    }
  }

  private void displayList(List<UserSearch> users)
  {
    // A new adapter is built on every call from the given list, the profile and followingMap; a
    // null or empty list just removes the adapter.
    if( users != null && users.size() > 0)
    {
      followListAdapter = new FollowListAdapter(getContext(), users, userProfile, followingMap);
      followRecyclerView.setAdapter(followListAdapter);
    }
    else
    {
      followRecyclerView.setAdapter(null);
    }
  }

  private void displaySuggestedUsers()
  {
    displayList(suggestedUsersList);
  }

  private void displayListBySearch()
  {
    final List<UserSearch> userList = new ArrayList<>();

    if (followersButton.isSelected() )
    {
      if(searchText != null)
      {
        for( UserSearch user: followersDetailedList )
        {
          // Prefix match on searchableUsername against the lowercased text; "jo" keeps "john" but
          // not "majo".
          if( user.searchableUsername.startsWith( searchText ) )
          {
            userList.add(user);
          }
        }
        displayList(userList);
      }
      else
      {
        displayList(followersDetailedList);
      }
    }
    else if (followingButton.isSelected() )
    {
      if(searchText != null)
      {
        for( UserSearch user: followingDetailedList)
        {
          if( user.searchableUsername.startsWith( searchText ) )
          {
            userList.add(user);
          }
        }
        displayList(userList);
      }
      else
      {
        displayList(followingDetailedList);
      }
    }
    else
    {
      Toast.makeText(getActivity(), "Please select a search choice", Toast.LENGTH_LONG).show();
    }
  }

  private void displayListBySearch(List<UserSearch> searchResultList)
  {
    displayList(searchResultList);
  }

  ThyngAccountManager.UpdateListCallback updateFollowerListCallback = new ThyngAccountManager.UpdateListCallback()
  {
    @Override
    public void onAdd(UserSearch userSearch)
    {
      // Null and already-known uids are ignored; the map is updated in any case, but the list is
      // rebuilt only while the followers tab is showing.
      if( userSearch != null && !followersMap.containsKey(userSearch.uid) )
      {
        followersMap.put(userSearch.uid, userSearch);

        if (followersButton.isSelected())
        {
          //make sure error text view is set to gone
          errorMsgTextView.setVisibility(View.GONE);

          getFollowers();
        }
      }
    }

    @Override
    public void onRemove(String uid)
    {
      // Unknown uids are ignored; removing the last follower while that tab is showing swaps the
      // list for the no-followers message.
      if( uid != null && followersMap.containsKey(uid) )
      {
        followersMap.remove(uid);

        if (followersButton.isSelected())
        {
          if(!followersMap.isEmpty())
          {
            //make sure error text view is set to gone
            errorMsgTextView.setVisibility(View.GONE);

            getFollowers();
          }
          else
          {
            followRecyclerView.setAdapter(null);
            errorMsgTextView.setText(R.string.follow_no_followers_msg);
            errorMsgTextView.setVisibility(View.VISIBLE);
          }
        }
      }


    }
  };

  ThyngAccountManager.UpdateListCallback updateFollowingListCallback = new ThyngAccountManager.UpdateListCallback()
  {
    @Override
    public void onAdd(UserSearch userSearch)
    {
      // Same rules as the follower callback, applied to followingMap and the following tab.
      if( userSearch != null && !followingMap.containsKey(userSearch.uid) )
      {
        followingMap.put(userSearch.uid, userSearch);
        if (followingButton.isSelected())
        {
          //make sure error text view is set to gone
          errorMsgTextView.setVisibility(View.GONE);

          getFollowing();
        }
      }

      //refresh the suggested user list so it shows the current follow state
      if( findUsersButton.isSelected() && viewingSuggestedUsers) {
        displaySuggestedUsers();
      }
    }

    @Override
    public void onRemove(String uid)
    {
      if( uid != null && followingMap.containsKey(uid) )
      {
        followingMap.remove(uid);

        if (followingButton.isSelected())
        {
          if(!followingMap.isEmpty())
          {
            //make sure error text view is set to gone
            errorMsgTextView.setVisibility(View.GONE);

            getFollowing();
          }
          else
          {
            followRecyclerView.setAdapter(null);
            errorMsgTextView.setText(R.string.follow_not_following_anyone_msg);
            errorMsgTextView.setVisibility(View.VISIBLE);
          }
        }
      }

      //refresh the suggested user list so it shows the current follow state
      if( findUsersButton.isSelected() && viewingSuggestedUsers) {
        displaySuggestedUsers();
      }
    }
  };


  ThyngAccountManager.UpdateAllUsersListCallback updateUsersSearchListCallback = new ThyngAccountManager.UpdateAllUsersListCallback()
  {
    @Override
    public void onUpdate(List<UserSearch> usersList)
    {
      // An empty result empties the list; a null one keeps the old list and leaves the search
      // flag set until setSearchInProgress clears it.
      if (usersList != null)
      {
        // Reuses the list object and replaces its content with the new result.
        if( allUsersList == null) {
          allUsersList = new ArrayList<>();
        } else {
          allUsersList.clear();
        }

        allUsersList.addAll(usersList);

        // display users, unless the user has meanwhile left the search for another tab or the
        // suggested users
        if (findUsersButton.isSelected() && !viewingSuggestedUsers)
        {
          displayListBySearch(allUsersList);
        }

        //we are no longer doing a search query
        isDoingSearchQuery = false;
      }
    }

    @Override
    public void setSearchInProgress(boolean whether) {
      // Called by the account manager; false unlocks getUserSearchData, and only this path, not
      // onUpdate, starts the catch-up search for text that differs from searchedText.
      isDoingSearchQuery = whether;

      // Text typed while the search ran is searched now
      if (!whether && findUsersButton.isSelected() && !viewingSuggestedUsers && searchText != null
          && !searchText.equals(searchedText))
      {
        getUserSearchData(searchText, true);
      }
    }
  };

  ThyngAccountManager.UpdateAllUsersListCallback updateSuggestedUsersCallback = new ThyngAccountManager.UpdateAllUsersListCallback()
  {
    @Override
    public void onUpdate(List<UserSearch> usersList)
    {
      // Stored even when null; onClick checks for null or empty before showing it.
      suggestedUsersList = usersList;

      // Only when no tab was chosen yet, so a tab the user already picked is not switched away;
      // otherwise the list waits until the find-users button is pressed.
      if(!isAnyButtonSelected())
      {
        searchView.clearFocus();
        viewingSuggestedUsers = true;
        findUsersButton.setSelected(true);
        displaySuggestedUsers();
      }
    }

    // Search progress is not tracked for the suggested-users request.
    @Override
    public void setSearchInProgress(boolean whether) {

    }
  };
}
