/*
 * Gives typed, named access to every view in the activity_main layout, so callers never look views
 * up by ID themselves. There are two entry paths: inflate builds the layout and passes the new
 * tree to bind, while bind also accepts a tree built elsewhere. bind finds every required child
 * before it calls the private constructor, so once an instance exists, all of its public fields
 * are non-null and stay fixed, since they are final. getRoot returns the outermost ScrollView, the
 * same object the tree was bound from.
 */
package net.soldaren.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import net.soldaren.vpn.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * The top of the layout. bind casts the view it receives to ScrollView, so the layout's
   * outermost element must be a ScrollView, and getRoot returns this exact object.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnBannerCancel;

  @NonNull
  public final Button btnBannerUpdate;

  @NonNull
  public final Button btnGetAccess;

  /**
   * Declared as TextView rather than Button despite the btn prefix, so only TextView members are
   * reachable through it; btnReportBypass is declared the same way.
   */
  @NonNull
  public final TextView btnNoticeClose;

  @NonNull
  public final TextView btnReportBypass;

  @NonNull
  public final Button btnToggleLogs;

  @NonNull
  public final Button btnToggleVpn;

  @NonNull
  public final ImageView ivMascotState;

  @NonNull
  public final LinearLayout layoutLayeredStatusBase;

  @NonNull
  public final LinearLayout layoutLayeredStatusTop;

  @NonNull
  public final LinearLayout layoutLogsContainer;

  @NonNull
  public final LinearLayout layoutNetworkDiagnosis;

  @NonNull
  public final LinearLayout layoutServerNotice;

  @NonNull
  public final LinearLayout layoutTrafficStats;

  @NonNull
  public final LinearLayout layoutUpdateBanner;

  @NonNull
  public final ProgressBar pbUpdateProgress;

  /**
   * A ScrollView nested inside the root ScrollView. It is a separate object from rootView, and
   * getRoot never returns it.
   */
  @NonNull
  public final ScrollView svLogs;

  @NonNull
  public final TextView tvActiveNodeInfo;

  @NonNull
  public final TextView tvAppTitle;

  @NonNull
  public final TextView tvAppVersion;

  @NonNull
  public final TextView tvConnectionStatus;

  @NonNull
  public final TextView tvLiveLogs;

  @NonNull
  public final TextView tvManageSubscription;

  @NonNull
  public final TextView tvNetworkDiagnosis;

  @NonNull
  public final TextView tvNetworkIcon;

  @NonNull
  public final TextView tvNoticeIcon;

  @NonNull
  public final TextView tvNoticeMessage;

  @NonNull
  public final TextView tvNoticeTitle;

  @NonNull
  public final TextView tvPhysicalLockIcon;

  @NonNull
  public final TextView tvProtocolSubtitle;

  @NonNull
  public final TextView tvSessionTimer;

  @NonNull
  public final TextView tvSubscriptionExpiry;

  @NonNull
  public final TextView tvTrafficDown;

  @NonNull
  public final TextView tvTrafficUp;

  @NonNull
  public final TextView tvUpdateBannerSubtitle;

  @NonNull
  public final TextView tvUpdateBannerTitle;

  @NonNull
  public final TextView tvVpnLockIcon;

  /**
   * Private, so the only way to get an instance is through bind, which calls this only after every
   * lookup has returned a view. Many parameters share a type, so the argument order in bind's
   * return statement must match this list exactly; swapping two TextViews would still compile and
   * silently bind the wrong views.
   */
  private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull Button btnBannerCancel,
      @NonNull Button btnBannerUpdate, @NonNull Button btnGetAccess,
      @NonNull TextView btnNoticeClose, @NonNull TextView btnReportBypass,
      @NonNull Button btnToggleLogs, @NonNull Button btnToggleVpn, @NonNull ImageView ivMascotState,
      @NonNull LinearLayout layoutLayeredStatusBase, @NonNull LinearLayout layoutLayeredStatusTop,
      @NonNull LinearLayout layoutLogsContainer, @NonNull LinearLayout layoutNetworkDiagnosis,
      @NonNull LinearLayout layoutServerNotice, @NonNull LinearLayout layoutTrafficStats,
      @NonNull LinearLayout layoutUpdateBanner, @NonNull ProgressBar pbUpdateProgress,
      @NonNull ScrollView svLogs, @NonNull TextView tvActiveNodeInfo, @NonNull TextView tvAppTitle,
      @NonNull TextView tvAppVersion, @NonNull TextView tvConnectionStatus,
      @NonNull TextView tvLiveLogs, @NonNull TextView tvManageSubscription,
      @NonNull TextView tvNetworkDiagnosis, @NonNull TextView tvNetworkIcon,
      @NonNull TextView tvNoticeIcon, @NonNull TextView tvNoticeMessage,
      @NonNull TextView tvNoticeTitle, @NonNull TextView tvPhysicalLockIcon,
      @NonNull TextView tvProtocolSubtitle, @NonNull TextView tvSessionTimer,
      @NonNull TextView tvSubscriptionExpiry, @NonNull TextView tvTrafficDown,
      @NonNull TextView tvTrafficUp, @NonNull TextView tvUpdateBannerSubtitle,
      @NonNull TextView tvUpdateBannerTitle, @NonNull TextView tvVpnLockIcon) {
    this.rootView = rootView;
    this.btnBannerCancel = btnBannerCancel;
    this.btnBannerUpdate = btnBannerUpdate;
    this.btnGetAccess = btnGetAccess;
    this.btnNoticeClose = btnNoticeClose;
    this.btnReportBypass = btnReportBypass;
    this.btnToggleLogs = btnToggleLogs;
    this.btnToggleVpn = btnToggleVpn;
    this.ivMascotState = ivMascotState;
    this.layoutLayeredStatusBase = layoutLayeredStatusBase;
    this.layoutLayeredStatusTop = layoutLayeredStatusTop;
    this.layoutLogsContainer = layoutLogsContainer;
    this.layoutNetworkDiagnosis = layoutNetworkDiagnosis;
    this.layoutServerNotice = layoutServerNotice;
    this.layoutTrafficStats = layoutTrafficStats;
    this.layoutUpdateBanner = layoutUpdateBanner;
    this.pbUpdateProgress = pbUpdateProgress;
    this.svLogs = svLogs;
    this.tvActiveNodeInfo = tvActiveNodeInfo;
    this.tvAppTitle = tvAppTitle;
    this.tvAppVersion = tvAppVersion;
    this.tvConnectionStatus = tvConnectionStatus;
    this.tvLiveLogs = tvLiveLogs;
    this.tvManageSubscription = tvManageSubscription;
    this.tvNetworkDiagnosis = tvNetworkDiagnosis;
    this.tvNetworkIcon = tvNetworkIcon;
    this.tvNoticeIcon = tvNoticeIcon;
    this.tvNoticeMessage = tvNoticeMessage;
    this.tvNoticeTitle = tvNoticeTitle;
    this.tvPhysicalLockIcon = tvPhysicalLockIcon;
    this.tvProtocolSubtitle = tvProtocolSubtitle;
    this.tvSessionTimer = tvSessionTimer;
    this.tvSubscriptionExpiry = tvSubscriptionExpiry;
    this.tvTrafficDown = tvTrafficDown;
    this.tvTrafficUp = tvTrafficUp;
    this.tvUpdateBannerSubtitle = tvUpdateBannerSubtitle;
    this.tvUpdateBannerTitle = tvUpdateBannerTitle;
    this.tvVpnLockIcon = tvVpnLockIcon;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root's layout_ attributes have nothing to be resolved against, so
    // the returned tree has no parent-supplied layout params and is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false, so the call returns the layout's own root rather
    // than the parent, and that root is what bind needs. A given parent only supplies layout
    // params here; attaching happens separately below.
    @NonNull View root = inflater.inflate(R.layout.activity_main, parent, false);
    // A true attachToParent requires a non-null parent; otherwise addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // Both inflate paths end here, so a layout missing a required ID fails in the same way as a
    // direct bind call.
    return bind(root);
  }

  /**
   * Accepts any already-built tree, not only one from inflate, provided the tree's root is a
   * ScrollView and it contains every ID listed below.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one is reported by its ID.
    int id;
    // Labelled block. Each failed lookup breaks out to the throw that follows it, with the failing
    // ID left in id, and reaching the return inside means every view was found. For example, if
    // everything through tvNoticeIcon is found but tvNoticeMessage is absent, id holds
    // R.id.tvNoticeMessage at the break, and the later IDs are never checked.
    missingId: {
      id = R.id.btnBannerCancel;
      // findChildViewById searches the descendants of rootView and returns null when no view has
      // this ID. The declared local type fixes the cast, so a view of the wrong kind under this ID
      // fails with a ClassCastException instead of being reported as missing.
      Button btnBannerCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnBannerCancel == null) {
        break missingId;
      }

      id = R.id.btnBannerUpdate;
      Button btnBannerUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnBannerUpdate == null) {
        break missingId;
      }

      id = R.id.btnGetAccess;
      Button btnGetAccess = ViewBindings.findChildViewById(rootView, id);
      if (btnGetAccess == null) {
        break missingId;
      }

      id = R.id.btnNoticeClose;
      TextView btnNoticeClose = ViewBindings.findChildViewById(rootView, id);
      if (btnNoticeClose == null) {
        break missingId;
      }

      id = R.id.btnReportBypass;
      TextView btnReportBypass = ViewBindings.findChildViewById(rootView, id);
      if (btnReportBypass == null) {
        break missingId;
      }

      id = R.id.btnToggleLogs;
      Button btnToggleLogs = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleLogs == null) {
        break missingId;
      }

      id = R.id.btnToggleVpn;
      Button btnToggleVpn = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleVpn == null) {
        break missingId;
      }

      id = R.id.ivMascotState;
      ImageView ivMascotState = ViewBindings.findChildViewById(rootView, id);
      if (ivMascotState == null) {
        break missingId;
      }

      id = R.id.layoutLayeredStatusBase;
      LinearLayout layoutLayeredStatusBase = ViewBindings.findChildViewById(rootView, id);
      if (layoutLayeredStatusBase == null) {
        break missingId;
      }

      id = R.id.layoutLayeredStatusTop;
      LinearLayout layoutLayeredStatusTop = ViewBindings.findChildViewById(rootView, id);
      if (layoutLayeredStatusTop == null) {
        break missingId;
      }

      id = R.id.layoutLogsContainer;
      LinearLayout layoutLogsContainer = ViewBindings.findChildViewById(rootView, id);
      if (layoutLogsContainer == null) {
        break missingId;
      }

      id = R.id.layoutNetworkDiagnosis;
      LinearLayout layoutNetworkDiagnosis = ViewBindings.findChildViewById(rootView, id);
      if (layoutNetworkDiagnosis == null) {
        break missingId;
      }

      id = R.id.layoutServerNotice;
      LinearLayout layoutServerNotice = ViewBindings.findChildViewById(rootView, id);
      if (layoutServerNotice == null) {
        break missingId;
      }

      id = R.id.layoutTrafficStats;
      LinearLayout layoutTrafficStats = ViewBindings.findChildViewById(rootView, id);
      if (layoutTrafficStats == null) {
        break missingId;
      }

      id = R.id.layoutUpdateBanner;
      LinearLayout layoutUpdateBanner = ViewBindings.findChildViewById(rootView, id);
      if (layoutUpdateBanner == null) {
        break missingId;
      }

      id = R.id.pbUpdateProgress;
      ProgressBar pbUpdateProgress = ViewBindings.findChildViewById(rootView, id);
      if (pbUpdateProgress == null) {
        break missingId;
      }

      id = R.id.svLogs;
      ScrollView svLogs = ViewBindings.findChildViewById(rootView, id);
      if (svLogs == null) {
        break missingId;
      }

      id = R.id.tvActiveNodeInfo;
      TextView tvActiveNodeInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvActiveNodeInfo == null) {
        break missingId;
      }

      id = R.id.tvAppTitle;
      TextView tvAppTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvAppTitle == null) {
        break missingId;
      }

      id = R.id.tvAppVersion;
      TextView tvAppVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvAppVersion == null) {
        break missingId;
      }

      id = R.id.tvConnectionStatus;
      TextView tvConnectionStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvConnectionStatus == null) {
        break missingId;
      }

      id = R.id.tvLiveLogs;
      TextView tvLiveLogs = ViewBindings.findChildViewById(rootView, id);
      if (tvLiveLogs == null) {
        break missingId;
      }

      id = R.id.tvManageSubscription;
      TextView tvManageSubscription = ViewBindings.findChildViewById(rootView, id);
      if (tvManageSubscription == null) {
        break missingId;
      }

      id = R.id.tvNetworkDiagnosis;
      TextView tvNetworkDiagnosis = ViewBindings.findChildViewById(rootView, id);
      if (tvNetworkDiagnosis == null) {
        break missingId;
      }

      id = R.id.tvNetworkIcon;
      TextView tvNetworkIcon = ViewBindings.findChildViewById(rootView, id);
      if (tvNetworkIcon == null) {
        break missingId;
      }

      id = R.id.tvNoticeIcon;
      TextView tvNoticeIcon = ViewBindings.findChildViewById(rootView, id);
      if (tvNoticeIcon == null) {
        break missingId;
      }

      id = R.id.tvNoticeMessage;
      TextView tvNoticeMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvNoticeMessage == null) {
        break missingId;
      }

      id = R.id.tvNoticeTitle;
      TextView tvNoticeTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvNoticeTitle == null) {
        break missingId;
      }

      id = R.id.tvPhysicalLockIcon;
      TextView tvPhysicalLockIcon = ViewBindings.findChildViewById(rootView, id);
      if (tvPhysicalLockIcon == null) {
        break missingId;
      }

      id = R.id.tvProtocolSubtitle;
      TextView tvProtocolSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvProtocolSubtitle == null) {
        break missingId;
      }

      id = R.id.tvSessionTimer;
      TextView tvSessionTimer = ViewBindings.findChildViewById(rootView, id);
      if (tvSessionTimer == null) {
        break missingId;
      }

      id = R.id.tvSubscriptionExpiry;
      TextView tvSubscriptionExpiry = ViewBindings.findChildViewById(rootView, id);
      if (tvSubscriptionExpiry == null) {
        break missingId;
      }

      id = R.id.tvTrafficDown;
      TextView tvTrafficDown = ViewBindings.findChildViewById(rootView, id);
      if (tvTrafficDown == null) {
        break missingId;
      }

      id = R.id.tvTrafficUp;
      TextView tvTrafficUp = ViewBindings.findChildViewById(rootView, id);
      if (tvTrafficUp == null) {
        break missingId;
      }

      id = R.id.tvUpdateBannerSubtitle;
      TextView tvUpdateBannerSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateBannerSubtitle == null) {
        break missingId;
      }

      id = R.id.tvUpdateBannerTitle;
      TextView tvUpdateBannerTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateBannerTitle == null) {
        break missingId;
      }

      id = R.id.tvVpnLockIcon;
      TextView tvVpnLockIcon = ViewBindings.findChildViewById(rootView, id);
      if (tvVpnLockIcon == null) {
        break missingId;
      }

      // The cast comes after all the lookups, so a root that is not a ScrollView but has every
      // child present throws a ClassCastException here rather than the missing-view error.
      return new ActivityMainBinding((ScrollView) rootView, btnBannerCancel, btnBannerUpdate,
          btnGetAccess, btnNoticeClose, btnReportBypass, btnToggleLogs, btnToggleVpn, ivMascotState,
          layoutLayeredStatusBase, layoutLayeredStatusTop, layoutLogsContainer,
          layoutNetworkDiagnosis, layoutServerNotice, layoutTrafficStats, layoutUpdateBanner,
          pbUpdateProgress, svLogs, tvActiveNodeInfo, tvAppTitle, tvAppVersion, tvConnectionStatus,
          tvLiveLogs, tvManageSubscription, tvNetworkDiagnosis, tvNetworkIcon, tvNoticeIcon,
          tvNoticeMessage, tvNoticeTitle, tvPhysicalLockIcon, tvProtocolSubtitle, tvSessionTimer,
          tvSubscriptionExpiry, tvTrafficDown, tvTrafficUp, tvUpdateBannerSubtitle,
          tvUpdateBannerTitle, tvVpnLockIcon);
    }
    // Reached only through a break. It turns the integer ID into its full resource name, of the
    // form package:id/name, so the message names the view, for example one ending in
    // :id/tvNoticeMessage.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as a NullPointerException even though nothing was dereferenced, so code that handles
    // a missing view must catch this type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
