/*
 * Spinner adapter that holds areas as parallel lists of IDs and names. It shows each name as a
 * plain TextView. It also listens to its own spinner's selections. When an area is picked, it
 * requests the child areas by ID. It then refills the adapter of a second spinner with the reply.
 * That second spinner's adapter must also be an AreaAdapter. Chaining adapters this way gives
 * cascading area pickers.
 */
package com.belmeza.baseview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.belmeza.baseobjects.AODeliver;
import com.belmeza.baseobjects.AOList;

import java.util.ArrayList;

public class AreaAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener {
	/**
	 * Parallel to m_NameArray: index i in both lists is the same item, and AddItem and Clear keep
	 * their lengths equal.
	 */
	ArrayList<Integer> m_IDArray = new ArrayList<Integer>();
	ArrayList<String> m_NameArray = new ArrayList<String>();
	Context m_Context;

	private Spinner m_SubSpinner;
	// constructor
	public AreaAdapter(Context context, Spinner SubSpinner) {
		m_Context = context;
		m_SubSpinner = SubSpinner;
	}

	public void Clear() {
		m_IDArray.clear();
		m_NameArray.clear();
	}
	
	public void AddItem(int ID, String Name) {
		m_IDArray.add(ID);
		m_NameArray.add(Name);
	}

	public int GetID(int position) {
		return m_IDArray.get(position);
	}

	public String GetName(int position) {
		return m_NameArray.get(position);
	}
	
	public int getCount() {
		return m_IDArray.size();
	}
	
	public Object getItem(int position) {
		return m_NameArray.get(position);
	}
	
	/**
	 * Always 0; callers get the real area ID through GetID.
	 */
	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		TextView tv;
		if (convertView == null) {
			tv = new TextView(m_Context);
		} else {
			tv = (TextView)convertView;
		}
		tv.setText(m_NameArray.get(position));
		return tv;
	}

	/**
	 * 选择事件
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		if(m_IDArray.size() == 0) return;
		
		AODeliver Request = new AODeliver();
		int AreaId = m_IDArray.get(position);
		// ID 0 sends no request and only moves the sub spinner back to its first entry.
		if (AreaId == 0) {
			m_SubSpinner.setSelection(0);
		} else {
			Request.AddInteger(AreaId);
			AOList Result = new AOList();
			GeneralApplication.Request("RequestAreas", Request, Result);

			// Without an adapter on the sub spinner, the fetched result is discarded.
			if(m_SubSpinner.getAdapter() == null) {
				return;
			}
			((AreaAdapter) m_SubSpinner.getAdapter()).Clear();
			((AreaAdapter) m_SubSpinner.getAdapter()).notifyDataSetChanged();
			// The sub list is already cleared at this point, so an empty reply leaves the sub
			// spinner empty.
			if (Result.size() < 1)
				return;

			// The first AODeliver carries child IDs and names as parallel lists, read index by
			// index.
			AODeliver deliver = (AODeliver) Result.get(0);
			for (int i = 0; i < deliver.getIntegers().size(); i++) {
				((AreaAdapter) m_SubSpinner.getAdapter())
						.AddItem(deliver.getIntegers().get(i), deliver
								.getNames().get(i));
			}
			((AreaAdapter) m_SubSpinner.getAdapter()).notifyDataSetChanged();
			
			m_SubSpinner.setSelection(0);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

}
