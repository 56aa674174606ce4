package com.bratarel.print4d.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.data.PublishedAssetData;
import com.bratarel.print4d.android.data.SearchResponse;

import java.util.List;

public class SearchResultListFragment extends Fragment
{

    private OnAssetSelectedListener assetSelectedListener;
    private SearchResponse response;

    /**
     * Listener für click auf einen Listeneintrag
     */
    public interface OnAssetSelectedListener
    {
        public void onAssetSelected(PublishedAssetData pData);
    }

    /**
     * Sichern der Daten für restore
     */
    @Override
    public void onSaveInstanceState(Bundle pSavedInstanceState)
    {
        super.onSaveInstanceState(pSavedInstanceState);
        pSavedInstanceState.putParcelable("response", response);
    }

    /**
     * View fertig erzeugt, daher Liste Anzeigen
     */
    @Override
    public void onActivityCreated(Bundle pSavedInstanceState)
    {
        super.onActivityCreated(pSavedInstanceState);
        if (getView() != null)
        {
            displayListView();
        }
    }

    /**
     * View erzeugen
     */
    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState)
    {
        if (pContainer == null)
        {
            // We have different layouts, and in one of them this
            // fragment's containing frame doesn't exist.  The fragment
            // may still be created from its saved state, but there is
            // no reason to try to create its view hierarchy because it
            // won't be displayed.  Note this is not needed -- we could
            // just run the code below, where we would create and return
            // the view hierarchy; it would just never be used.
            return null;
        }
        // Wenn nicht null daten wieder Laden
        if (pSavedInstanceState != null)
        {
            response = pSavedInstanceState.getParcelable("response");
        }else{
            response = getArguments().getParcelable("response");
        }
        // Inflate the layout for this fragment
        return pInflater.inflate(R.layout.search_result_list_layout, pContainer, false);
    }

    @Override
    public void onAttach(Activity pActivity)
    {
        super.onAttach(pActivity);
        try
        {
            assetSelectedListener = (OnAssetSelectedListener) pActivity;
        } catch (ClassCastException e)
        {
            throw new ClassCastException(pActivity.toString()
                    + " must implement OnAssetSelectedListener");
        }
    }

    /**
     * Liste der Suchergebnisse anzeigen
     */
    private void displayListView()
    {
        final List<PublishedAssetData> searchResultAssets = response.getAssets();
        // Adapter für Liste anlegen
        SearchResultListAdapter dataAdapter = new SearchResultListAdapter(
                getActivity(), R.id.listOfResults,
                searchResultAssets);
        // Liste an View anhängen und in das entsprechende Feld einfügen
        ListView listView = (ListView) getView().findViewById(R.id.listOfResults);
        listView.setAdapter(dataAdapter);
        listView.setTextFilterEnabled(true);
        // Listener für click eines eintrages
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            public void onItemClick(AdapterView<?> pParent, View pView,
                                    int pPosition, long pId)
            {
                assetSelectedListener.onAssetSelected((PublishedAssetData) pParent.getItemAtPosition(pPosition));
            }
        });

    }

}
