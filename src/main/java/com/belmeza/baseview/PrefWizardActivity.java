/*
 * Preference-based wizard that keeps a stack of PreferenceStackItem objects, each pairing a
 * WizardStep with its own PreferenceScreen. A step fills its screen in onInitialize, and
 * resetScreen then attaches the shared click and change listeners and per-position layouts. A
 * click or change is routed to Changer, which records the value, asks the step for a next step and
 * pushes it. Back pops the stack and re-shows the previous screen, and the state line joins the
 * recorded result names of the steps.
 */
package com.belmeza.baseview;

import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.TextView;

import com.belmeza.pst.R;

import java.util.ArrayList;

public abstract class PrefWizardActivity extends android.preference.PreferenceActivity {
	public static abstract class WizardStep {
		/**
		 * The factories create each preference with the context derived from the group's, set key
		 * and title, add it to the group and return it so the caller can adjust it further.
		 */
		public static PreferenceCategory addCategory(PreferenceScreen screen, String title){
			Context context = WidgetFunctions.findFixedContext(screen.getContext());
			PreferenceCategory category = new PreferenceCategory(context);
			category.setTitle(title);
			screen.addPreference(category);
			return category;
		}
		public static Preference addPreference(PreferenceGroup group, String key, String Name, boolean canClick){
			Context context = WidgetFunctions.findFixedContext(group.getContext());
			final Preference preference = new Preference(context);
			preference.setKey(key);
			preference.setTitle(Name);
			// The widget layout is what later makes setupListener attach the click listener;
			// without it a plain Preference gets no listener and choosing it does nothing.
			if(canClick)preference.setWidgetLayoutResource(R.layout.pref_widget_more);
			group.addPreference(preference);
			
			return preference;
		}
		public static CheckBoxPreference addCheckPreference(PreferenceGroup group, String key, String title, boolean defaultValue){
			Context context = WidgetFunctions.findFixedContext(group.getContext());
			final CheckBoxPreference checkBoxPreference = new CheckBoxPreference(context);
			checkBoxPreference.setKey(key);
			checkBoxPreference.setTitle(title);
			checkBoxPreference.setDefaultValue(defaultValue);
			group.addPreference(checkBoxPreference);
			
			return checkBoxPreference;
		}
		public static EditTextPreference addEditPreference(PreferenceGroup group, String key, String title, String defaultValue){
			Context context = WidgetFunctions.findFixedContext(group.getContext());
			final EditTextPreference editTextPreference = new EditTextPreference(context);
			editTextPreference.setKey(key);
			editTextPreference.setTitle(title);
			editTextPreference.setText(defaultValue);
			editTextPreference.setDefaultValue(defaultValue);
			editTextPreference.setDialogTitle("请输入" + title + "：");
			group.addPreference(editTextPreference);
			
			return editTextPreference;
		}
		public static PasswordPreference addPasswordPreference(PreferenceGroup group){
			Context context = WidgetFunctions.findFixedContext(group.getContext());
			final PasswordPreference passwordPreference = new PasswordPreference(context);
			group.addPreference(passwordPreference);
			
			return passwordPreference;
		}
		public static ImagePreference addImagePreference(PreferenceGroup group, String key, String Name, boolean withFrame){
			Context context = WidgetFunctions.findFixedContext(group.getContext());
			final ImagePreference preference = new ImagePreference(context, withFrame);
			preference.setKey(key);
			preference.setTitle(Name);
			group.addPreference(preference);
			
			return preference;
		}
		public static ListPreference addListPreference(PreferenceGroup group, String key, String Name, String... Entries){
			Context context = WidgetFunctions.findFixedContext(group.getContext());
			final ListPreference listPreference = new ListPreference(context);
			listPreference.setKey(key);
			listPreference.setTitle(Name);
			listPreference.setEntries(Entries);
			// Entries double as values, so the value passed to Changer is the shown label, and the
			// state line shows that label.
			listPreference.setEntryValues(Entries);
			listPreference.setDialogTitle("请选择" + Name + "：");
			group.addPreference(listPreference);
			return listPreference;
		}
		public static ListPreference addListPreference(PreferenceGroup group, String key, String Name, ArrayList<String> Entries){
			Context context = WidgetFunctions.findFixedContext(group.getContext());
			final ListPreference listPreference = new ListPreference(context);
			listPreference.setKey(key);
			listPreference.setTitle(Name);
			String[] entries = Entries.toArray(new String[0]);
			listPreference.setEntries(entries);
			listPreference.setEntryValues(entries);
			listPreference.setDialogTitle("请选择" + Name + "：");
			group.addPreference(listPreference);
			return listPreference;
		}
		
		/**
		 * Assigned only when the step is wrapped in a PreferenceStackItem; until then getStateText
		 * and mResetScreen dereference null.
		 */
		PreferenceStackItem mItem;
		protected abstract void onInitialize(PreferenceScreen Result);
		protected abstract String getTitle();
		/**
		 * Returning null keeps the wizard on the current step and only refreshes the state line.
		 */
		protected abstract WizardStep getNextStep(Preference preference, Object newValue);
		protected String getStateText(){return mItem.makeStateText();}
		/**
		 * Rebuilds this step's screen through onInitialize, e.g. after the step changes what it
		 * shows.
		 */
		protected Runnable mResetScreen = new Runnable(){
			@Override
			public void run() {
				mItem.resetScreen();
			}			
		};
		
		/**
		 * Titled categories get the Category layout and untitled ones the null-category layout.
		 * Leaves are laid out by their index in the parent, which counts nested groups too: a lone
		 * child gets Single, and three children get Top, Mid and Bot.
		 */
		public static void setupLayout(PreferenceGroup screen, int Category, int Top, int Mid, int Bot, int Single){
			if(screen instanceof PreferenceCategory){
				if(screen.getTitle() == null || screen.getTitle().equals(""))
					screen.setLayoutResource(R.layout.pref_null_category);
				else
					screen.setLayoutResource(Category);
			}
			for(int i = 0; i < screen.getPreferenceCount(); i++){
				Preference p = screen.getPreference(i);
				if(p instanceof PreferenceGroup)
					setupLayout((PreferenceGroup)p, Category, Top, Mid, Bot, Single);
				else if(screen.getPreferenceCount() == 1)
					p.setLayoutResource(Single);
				else if(i == 0)
					p.setLayoutResource(Top);
				else if(i == screen.getPreferenceCount() - 1)
					p.setLayoutResource(Bot);
				else 
					p.setLayoutResource(Mid);
			}
		}
		/**
		 * Image items, typed items and plain items with a widget layout get listeners: plain ones a
		 * click listener, typed ones such as check, text or list items a change listener.
		 */
		public static void setupListener(PreferenceGroup screen, Preference.OnPreferenceClickListener Clicker, Preference.OnPreferenceChangeListener Changer){
			for(int i = 0; i < screen.getPreferenceCount(); i++){
				Preference p = screen.getPreference(i);
				if(p instanceof PreferenceGroup)
					setupListener((PreferenceGroup)p, Clicker, Changer);
				else if(p instanceof ImagePreference)
					p.setOnPreferenceClickListener(Clicker);
				else if(p.getWidgetLayoutResource() != 0 || p.getClass() != Preference.class){
					if(p.getClass() == Preference.class)
						p.setOnPreferenceClickListener(Clicker);
					else
						p.setOnPreferenceChangeListener(Changer);
				}
			}
		}
		/**
		 * Returning false blocks the back key while this step is on top.
		 */
		protected boolean onBack(){return true;}
	}
	class PreferenceStackItem{
		PreferenceStackItem mLastItem;
		WizardStep mStep;
		Preference.OnPreferenceClickListener Clicker = new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The key is passed as the new value, so a plain item's key acts as its chosen
				// value, and an item with a null or empty key is ignored by the check in Changer.
				Changer.onPreferenceChange(preference,preference.getKey());
				return true;
			}
		};
		Preference.OnPreferenceChangeListener Changer = new Preference.OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Returning true here still lets the preference keep the empty value; only the
				// wizard's navigation is skipped.
				if(newValue == null || newValue.toString().length() < 1) return true;
				
				Result = newValue;
				// Plain items are named by their title and others by their value's text; for
				// example a PasswordPreference yields the mask.
				if(preference.getClass() == Preference.class)
					ResultName = (String)preference.getTitle();
				else
					ResultName = newValue.toString();
				// Pushing builds the next item, which rebuilds and shows its own screen.
				final WizardStep nextStep = mStep.getNextStep(preference,Result);
				if(nextStep != null)
					addStackItem(nextStep);
				
				// Refreshes whichever item is now on top: the new one if a step was pushed,
				// otherwise the current one.
				mStackItems.get(mStackItems.size() - 1).resetStateText();
				return true;
			}
		};
		/**
		 * Each item owns one screen, so popping back restores the previous screen as it was left,
		 * without rebuilding it.
		 */
		PreferenceScreen Screen = getPreferenceManager().createPreferenceScreen(PrefWizardActivity.this);
		//返回值
		Object Result;
		String ResultName;
     	public PreferenceStackItem(PreferenceStackItem lastItem, WizardStep step) {
     		mLastItem = lastItem;
     		mStep = step;
     		// The step is linked before resetScreen so that onInitialize can already use
     		// getStateText and mResetScreen.
     		mStep.mItem = this;
     		resetScreen();
     		resetStateText();
    	}
     	/**
     	 * Walks the whole stack, not just the items below this one. For example, results named A
     	 * and B give "A/B/". Items without a result are skipped.
     	 */
     	public String makeStateText(){
     		String info = "";
     		for(PreferenceStackItem item : mStackItems)
     			if(item.Result != null)
     				info += item.ResultName + "/";
     		return info;
     	}
     	void resetStateText(){
     		((TextView)findViewById(R.id.textViewPreferenceTitle)).setText(mStep.getTitle());
     		// The state line is hidden when state display is off or the text is empty.
     		if(mShowState){
     			String info = mStep.getStateText();
	     		if(info.length() < 1)
	     			((TextView)findViewById(R.id.textViewPreferenceState)).setVisibility(View.GONE);
	     		else{
	     			TextView stateView = (TextView)findViewById(R.id.textViewPreferenceState);
		     		stateView.setVisibility(View.VISIBLE);
		     		stateView.setText(info);
	     		}
     		}
     		else
     			((TextView)findViewById(R.id.textViewPreferenceState)).setVisibility(View.GONE);
    	}
     	/**
     	 * Layouts are applied after listeners and after onInitialize because positions depend on
     	 * the final children of each group.
     	 */
     	void resetScreen(){
     		Screen.removeAll();
     		mStep.onInitialize(Screen);
     		WizardStep.setupListener(Screen, Clicker, Changer);
     		WizardStep.setupLayout(Screen, 
				R.layout.pref_category, 
				R.layout.pref_list_item_top, 
				R.layout.pref_list_item_mid, 
				R.layout.pref_list_item_bot, 
				R.layout.pref_list_item_single);
    		setPreferenceScreen(Screen);
     		resetStateText();
     	}
	}
	
	/**
	 * The last element is the step being shown.
	 */
	protected ArrayList<PreferenceStackItem> mStackItems = new ArrayList<PreferenceStackItem>();
	WizardStep mFirstStep;	
	public boolean isShowState() {
		return mShowState;
	}
	public void setShowState(boolean showState) {
		mShowState = showState;
	}
	/**
	 * Read on each refresh of the state line, so changing it takes effect at the next
	 * resetStateText.
	 */
	boolean mShowState;
	
	protected void addStackItem(WizardStep step){
     	final PreferenceStackItem item = mStackItems.size() > 0 ? mStackItems.get(mStackItems.size() - 1) : null;
     	// The previous top becomes the new item's mLastItem.
     	mStackItems.add(new PreferenceStackItem(item, step));
    }
     @Override
     protected void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          // Must precede reset, because resetStateText looks up the title and state views in this
          // layout.
          setContentView(R.layout.activity_preference);
          WidgetFunctions.initPreferenceActivity(this,"",true,"向导");
          mFirstStep = getFirstStep();

          reset();
     }
     protected abstract WizardStep getFirstStep();
     
     protected void onResume()
     {
     	// Sets the shared static flag while this activity is resumed and clears it in onPause.
     	WidgetFunctions.Topshow = true;
     	super.onResume();
     }
     protected void onPause()
     {
     	WidgetFunctions.Topshow = false;
     	super.onPause();
     }
     
     public void reset(){
    	 mStackItems.clear();
    	 // If getFirstStep returned null the stack stays empty, and the back key then falls
    	 // through to the default behaviour.
    	 if(mFirstStep != null)
    		 addStackItem(mFirstStep);
     }
     /**
      * Pops items until step is on top, then replaces that item with a fresh one, which rebuilds
      * its screen and clears its result. For example, the stack S1,S2,S3 with backTo(S2) becomes
      * S1 and a new S2. If step is not found, the stack empties and the first step starts over.
      */
     public void backTo(WizardStep step){
    	 while(!mStackItems.isEmpty()){
    		 if(mStackItems.get(mStackItems.size() - 1).mStep == step) 
    			 break;
    		 mStackItems.remove(mStackItems.size() - 1);
    	 }
    	 
    	 if(mStackItems.isEmpty())
    		 addStackItem(mFirstStep);
    	 else{
    		 mStackItems.remove(mStackItems.size() - 1);
    		 addStackItem(step);
    	 }
     }
     @Override
     public void onBackPressed() {
    	if(mStackItems.isEmpty())
    		super.onBackPressed();
    	else{
    		final PreferenceStackItem stackItem = mStackItems.get(mStackItems.size() - 1);
    		if(stackItem.mStep.onBack()){
    			// The bottom item is never popped; backing out of it leaves the activity through
    			// the default back handling.
    			if(mStackItems.size() > 1){
    				mStackItems.remove(mStackItems.size() - 1);
    				setPreferenceScreen(mStackItems.get(mStackItems.size() - 1).Screen);
    				mStackItems.get(mStackItems.size() - 1).resetStateText();
    			}
    			else
    				super.onBackPressed();
    		}
    	}
     }
}
