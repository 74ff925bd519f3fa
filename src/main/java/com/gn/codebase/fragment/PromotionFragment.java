/*
 * Shows a promotion list and, when given an ad unit ID, a banner ad added under it. newInstance
 * stores the ID in the arguments and onCreate reads it back. onCreateView then builds the list and
 * the banner. The fragment's pause, resume and destroy events are forwarded to the banner.
 */
package com.gn.codebase.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gn.codebase.R;
import com.gn.codebase.adapter.PromotionAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class PromotionFragment extends Fragment
{
  public static byte[] keyBytes = new byte[]
  { 0, 0, 0, 0, 0, 0, 0, 0 };
  /** Ad ID key */
  public static String AD_ID_KEY = "ad_id";
  /** Ad Unit ID */
  private String adUnitId;
  /** Ad View Object */
  private AdView adView;

  /**
   * Use this rather than the bare constructor, so the ID is kept in the arguments Bundle and
   * survives fragment recreation.
   */
  public static PromotionFragment newInstance(String adUnitId)
  {
    PromotionFragment fragment = new PromotionFragment();
    Bundle args = new Bundle();
    args.putString(AD_ID_KEY, adUnitId);
    fragment.setArguments(args);
    return fragment;
  }

  // Required empty public constructor
  public PromotionFragment()
  {
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Arguments are null when the fragment was built with the bare constructor; adUnitId then
    // stays null and no banner is created.
    if (getArguments() != null)
    {
      adUnitId = getArguments().getString(AD_ID_KEY);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // The banner is later added to this root view, so the layout's root has to be a ViewGroup.
    View view = inflater.inflate(R.layout.fragment_promotion, container, false);

    getActivity().setTitle(getString(R.string.activity_title_promotion));

    RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.list);
    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    recyclerView.setAdapter(new PromotionAdapter(getActivity()));

    if (adUnitId != null)
    {
      // A view recreated from the back stack replaces the earlier banner, which is released here.
      if (adView != null)
      {
        adView.destroy();
      }
      adView = new AdView(getActivity());
      adView.setAdSize(AdSize.SMART_BANNER);
      // Hidden until onAdLoaded makes it visible, so nothing shows while no ad has loaded.
      adView.setVisibility(View.GONE);
      adView.setAdListener(new AdListener()
      {
        @Override
        public final void onAdLoaded()
        {
          adView.setVisibility(View.VISIBLE);
        }
      });
      adView.setAdUnitId(adUnitId);
      adView.setBackgroundResource(R.color.ripple_material_light);
      ((ViewGroup)view).addView(adView);
      final AdRequest adRequest = new AdRequest.Builder().build();
      // post puts loadAd on the UI thread's queue, so the request starts only after onCreateView
      // has returned the view with the banner added.
      adView.post(new Runnable()
      {
        @Override
        public final void run()
        {
          adView.loadAd(adRequest);
        }
      });
    }

    return view;
  }

  @Override
  public void onDestroy()
  {
    // Releases the banner created by the last onCreateView; any earlier ones were released there.
    if (adView != null)
    {
      adView.destroy();
    }

    super.onDestroy();
  }

  @Override
  public void onPause()
  {
    // The banner is paused before the fragment's own pause, and in onResume it is resumed only
    // after super.onResume.
    if (adView != null)
    {
      adView.pause();
    }

    super.onPause();
  }

  @Override
  public void onResume()
  {
    super.onResume();

    if (adView != null)
    {
      adView.resume();
    }
  }
}
