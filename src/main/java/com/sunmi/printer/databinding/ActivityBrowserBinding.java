/*
 * Connects the activity_browser layout to typed Java references. inflate turns the layout resource
 * into a view tree and hands its root to bind. bind looks up each required child by its resource
 * id and, only if every lookup succeeds, passes them all to the private constructor. The resulting
 * object stores the root RelativeLayout and one public final field per view, so callers reach the
 * buttons, keyboard keys, URL field and WebView without their own findViewById calls. A single
 * missing id stops binding with a NullPointerException naming that id, and no partly bound object
 * is returned.
 */
package com.sunmi.printer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sunmi.printer.R;

/**
 * Instances come only from bind, directly or through inflate, because the constructor is private.
 * Every field is assigned once there and never changes, so a binding stays tied to the one view
 * tree it was built from; binding another tree yields a new object.
 */
public final class ActivityBrowserBinding implements ViewBinding {
  /**
   * The layout's top-level view, kept private and exposed through getRoot, which narrows the
   * ViewBinding return type to RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * bind looks this up before any other view, so a layout lacking R.id.browser_keyboard has that
   * id reported ahead of every other missing one.
   */
  @NonNull
  public final LinearLayout browserKeyboard;

  @NonNull
  public final ProgressBar browserProgress;

  /**
   * Bound separately from the buttons it holds; each of those buttons is a field of its own, found
   * by its own id rather than through this container.
   */
  @NonNull
  public final LinearLayout browserToolbar;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final ImageButton btnConfig;

  @NonNull
  public final ImageButton btnFullscreen;

  @NonNull
  public final ImageButton btnGo;

  @NonNull
  public final ImageButton btnHideKeyboard;

  @NonNull
  public final ImageButton btnRefresh;

  @NonNull
  public final ImageButton btnRestoreKeyboard;

  /**
   * Typed as plain View, so the lookup accepts whatever View subclass the layout uses for this id,
   * while every other field demands a narrower class.
   */
  @NonNull
  public final View fullscreenExitHotspot;

  /**
   * Each digit and letter key is its own Button bound to its own id (key_0 to key_9, key_a to
   * key_z); they share no listener or state here, so wiring them is left to the code holding the
   * binding.
   */
  @NonNull
  public final Button key0;

  @NonNull
  public final Button key1;

  @NonNull
  public final Button key2;

  @NonNull
  public final Button key3;

  @NonNull
  public final Button key4;

  @NonNull
  public final Button key5;

  @NonNull
  public final Button key6;

  @NonNull
  public final Button key7;

  @NonNull
  public final Button key8;

  @NonNull
  public final Button key9;

  @NonNull
  public final Button keyA;

  @NonNull
  public final Button keyB;

  @NonNull
  public final Button keyBs;

  /**
   * A separate view from keyBs with its own id, key_bs_num; the same pairing holds for the dash,
   * dot, slash, http and https keys, so setting up one member of a pair leaves the other
   * untouched.
   */
  @NonNull
  public final Button keyBsNum;

  @NonNull
  public final Button keyC;

  @NonNull
  public final Button keyClear;

  /**
   * Unlike the other Num-suffixed keys, this one has no counterpart without the suffix among the
   * fields.
   */
  @NonNull
  public final Button keyColonNum;

  @NonNull
  public final Button keyD;

  @NonNull
  public final Button keyDash;

  @NonNull
  public final Button keyDashNum;

  @NonNull
  public final Button keyDone;

  @NonNull
  public final Button keyDot;

  @NonNull
  public final Button keyDotNum;

  @NonNull
  public final Button keyE;

  @NonNull
  public final Button keyF;

  @NonNull
  public final Button keyG;

  @NonNull
  public final Button keyH;

  @NonNull
  public final Button keyHttp;

  @NonNull
  public final Button keyHttpNum;

  @NonNull
  public final Button keyHttps;

  @NonNull
  public final Button keyHttpsNum;

  @NonNull
  public final Button keyI;

  @NonNull
  public final Button keyJ;

  @NonNull
  public final Button keyK;

  @NonNull
  public final Button keyL;

  @NonNull
  public final Button keyM;

  @NonNull
  public final Button keyN;

  @NonNull
  public final Button keyO;

  @NonNull
  public final Button keyP;

  @NonNull
  public final Button keyQ;

  @NonNull
  public final Button keyR;

  @NonNull
  public final Button keyS;

  @NonNull
  public final Button keySlash;

  @NonNull
  public final Button keySlashNum;

  @NonNull
  public final Button keySpace;

  @NonNull
  public final Button keyT;

  @NonNull
  public final Button keyU;

  @NonNull
  public final Button keyV;

  @NonNull
  public final Button keyW;

  @NonNull
  public final Button keyX;

  @NonNull
  public final Button keyY;

  @NonNull
  public final Button keyZ;

  /**
   * The two keyboard sections are bound as LinearLayouts of their own, apart from the keys inside
   * them, so code can act on a whole section at once through these fields.
   */
  @NonNull
  public final LinearLayout keyboardLettersSection;

  @NonNull
  public final LinearLayout keyboardNumericSection;

  /**
   * Declared as EditText, so a view with id url_bar of another class makes bind fail with a
   * ClassCastException rather than the missing-id exception.
   */
  @NonNull
  public final EditText urlBar;

  /**
   * Looked up last in bind, so its absence is only reported once every other id has been found.
   */
  @NonNull
  public final WebView webview;

  /**
   * Takes the views already resolved by bind, in field order. It performs no checks of its own, so
   * the non-null state of every field rests on bind having stopped at the first null.
   */
  private ActivityBrowserBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout browserKeyboard, @NonNull ProgressBar browserProgress,
      @NonNull LinearLayout browserToolbar, @NonNull ImageButton btnBack,
      @NonNull ImageButton btnConfig, @NonNull ImageButton btnFullscreen,
      @NonNull ImageButton btnGo, @NonNull ImageButton btnHideKeyboard,
      @NonNull ImageButton btnRefresh, @NonNull ImageButton btnRestoreKeyboard,
      @NonNull View fullscreenExitHotspot, @NonNull Button key0, @NonNull Button key1,
      @NonNull Button key2, @NonNull Button key3, @NonNull Button key4, @NonNull Button key5,
      @NonNull Button key6, @NonNull Button key7, @NonNull Button key8, @NonNull Button key9,
      @NonNull Button keyA, @NonNull Button keyB, @NonNull Button keyBs, @NonNull Button keyBsNum,
      @NonNull Button keyC, @NonNull Button keyClear, @NonNull Button keyColonNum,
      @NonNull Button keyD, @NonNull Button keyDash, @NonNull Button keyDashNum,
      @NonNull Button keyDone, @NonNull Button keyDot, @NonNull Button keyDotNum,
      @NonNull Button keyE, @NonNull Button keyF, @NonNull Button keyG, @NonNull Button keyH,
      @NonNull Button keyHttp, @NonNull Button keyHttpNum, @NonNull Button keyHttps,
      @NonNull Button keyHttpsNum, @NonNull Button keyI, @NonNull Button keyJ,
      @NonNull Button keyK, @NonNull Button keyL, @NonNull Button keyM, @NonNull Button keyN,
      @NonNull Button keyO, @NonNull Button keyP, @NonNull Button keyQ, @NonNull Button keyR,
      @NonNull Button keyS, @NonNull Button keySlash, @NonNull Button keySlashNum,
      @NonNull Button keySpace, @NonNull Button keyT, @NonNull Button keyU, @NonNull Button keyV,
      @NonNull Button keyW, @NonNull Button keyX, @NonNull Button keyY, @NonNull Button keyZ,
      @NonNull LinearLayout keyboardLettersSection,
      @NonNull LinearLayout keyboardNumericSection, @NonNull EditText urlBar,
      @NonNull WebView webview) {
    // Plain reference assignments; the views stay part of the inflated tree, and the binding only
    // points at them.
    this.rootView = rootView;
    this.browserKeyboard = browserKeyboard;
    this.browserProgress = browserProgress;
    this.browserToolbar = browserToolbar;
    this.btnBack = btnBack;
    this.btnConfig = btnConfig;
    this.btnFullscreen = btnFullscreen;
    this.btnGo = btnGo;
    this.btnHideKeyboard = btnHideKeyboard;
    this.btnRefresh = btnRefresh;
    this.btnRestoreKeyboard = btnRestoreKeyboard;
    this.fullscreenExitHotspot = fullscreenExitHotspot;
    this.key0 = key0;
    this.key1 = key1;
    this.key2 = key2;
    this.key3 = key3;
    this.key4 = key4;
    this.key5 = key5;
    this.key6 = key6;
    this.key7 = key7;
    this.key8 = key8;
    this.key9 = key9;
    this.keyA = keyA;
    this.keyB = keyB;
    this.keyBs = keyBs;
    this.keyBsNum = keyBsNum;
    this.keyC = keyC;
    this.keyClear = keyClear;
    this.keyColonNum = keyColonNum;
    this.keyD = keyD;
    this.keyDash = keyDash;
    this.keyDashNum = keyDashNum;
    this.keyDone = keyDone;
    this.keyDot = keyDot;
    this.keyDotNum = keyDotNum;
    this.keyE = keyE;
    this.keyF = keyF;
    this.keyG = keyG;
    this.keyH = keyH;
    this.keyHttp = keyHttp;
    this.keyHttpNum = keyHttpNum;
    this.keyHttps = keyHttps;
    this.keyHttpsNum = keyHttpsNum;
    this.keyI = keyI;
    this.keyJ = keyJ;
    this.keyK = keyK;
    this.keyL = keyL;
    this.keyM = keyM;
    this.keyN = keyN;
    this.keyO = keyO;
    this.keyP = keyP;
    this.keyQ = keyQ;
    this.keyR = keyR;
    this.keyS = keyS;
    this.keySlash = keySlash;
    this.keySlashNum = keySlashNum;
    this.keySpace = keySpace;
    this.keyT = keyT;
    this.keyU = keyU;
    this.keyV = keyV;
    this.keyW = keyW;
    this.keyX = keyX;
    this.keyY = keyY;
    this.keyZ = keyZ;
    this.keyboardLettersSection = keyboardLettersSection;
    this.keyboardNumericSection = keyboardNumericSection;
    this.urlBar = urlBar;
    this.webview = webview;
  }

  /**
   * Returns the same root instance that was passed to bind, so placing it in a window or parent
   * places the whole bound tree there.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no LayoutParams built from a parent's type, and the
   * caller must attach getRoot() itself, for example with setContentView.
   */
  @NonNull
  public static ActivityBrowserBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout, optionally adds it to parent, then binds it. When attachToParent is true,
   * parent must be non-null, because the root is added through parent.addView.
   */
  @NonNull
  public static ActivityBrowserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here because LayoutInflater.inflate with true returns the
    // parent instead of the layout root, and bind needs the layout root; passing parent still lets
    // the root's layout attributes become LayoutParams for that parent's type.
    View root = inflater.inflate(R.layout.activity_browser, parent, false);
    // Attaching happens before binding, so if bind then throws for a missing id, the inflated root
    // has already been added to parent.
    if (attachToParent) {
      parent.addView(root);
    }
    // All lookups happen in bind; its exceptions pass through this method unchanged.
    return bind(root);
  }

  /**
   * Works on any already-inflated tree, not only one from inflate. rootView itself must be a
   * RelativeLayout, or the cast at the end throws ClassCastException, and that happens only after
   * every lookup has succeeded.
   */
  @NonNull
  public static ActivityBrowserBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that, after a break, it still holds the id whose
    // lookup failed; each step assigns it before searching.
    int id;
    // Labeled block used as a single failure exit: any lookup returning null breaks to the code
    // after the block, while full success returns from inside it, so the throw below runs only on
    // a miss.
    missingId: {
      id = R.id.browser_keyboard;
      // findChildViewById searches under rootView for the id and gives null when nothing matches;
      // its generic result is cast to the local's declared type, so a match of the wrong class
      // throws ClassCastException at this assignment instead.
      LinearLayout browserKeyboard = ViewBindings.findChildViewById(rootView, id);
      if (browserKeyboard == null) {
        break missingId;
      }

      id = R.id.browser_progress;
      ProgressBar browserProgress = ViewBindings.findChildViewById(rootView, id);
      if (browserProgress == null) {
        break missingId;
      }

      id = R.id.browser_toolbar;
      LinearLayout browserToolbar = ViewBindings.findChildViewById(rootView, id);
      if (browserToolbar == null) {
        break missingId;
      }

      id = R.id.btn_back;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_config;
      ImageButton btnConfig = ViewBindings.findChildViewById(rootView, id);
      if (btnConfig == null) {
        break missingId;
      }

      id = R.id.btn_fullscreen;
      ImageButton btnFullscreen = ViewBindings.findChildViewById(rootView, id);
      if (btnFullscreen == null) {
        break missingId;
      }

      id = R.id.btn_go;
      ImageButton btnGo = ViewBindings.findChildViewById(rootView, id);
      if (btnGo == null) {
        break missingId;
      }

      id = R.id.btn_hide_keyboard;
      ImageButton btnHideKeyboard = ViewBindings.findChildViewById(rootView, id);
      if (btnHideKeyboard == null) {
        break missingId;
      }

      id = R.id.btn_refresh;
      ImageButton btnRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnRefresh == null) {
        break missingId;
      }

      id = R.id.btn_restore_keyboard;
      ImageButton btnRestoreKeyboard = ViewBindings.findChildViewById(rootView, id);
      if (btnRestoreKeyboard == null) {
        break missingId;
      }

      id = R.id.fullscreen_exit_hotspot;
      View fullscreenExitHotspot = ViewBindings.findChildViewById(rootView, id);
      if (fullscreenExitHotspot == null) {
        break missingId;
      }

      // Lookups follow the alphabetical order of the field names, not layout order. If key_c and
      // webview were both absent, only key_c is reported, because its check comes first and the
      // search stops there.
      id = R.id.key_0;
      Button key0 = ViewBindings.findChildViewById(rootView, id);
      if (key0 == null) {
        break missingId;
      }

      id = R.id.key_1;
      Button key1 = ViewBindings.findChildViewById(rootView, id);
      if (key1 == null) {
        break missingId;
      }

      id = R.id.key_2;
      Button key2 = ViewBindings.findChildViewById(rootView, id);
      if (key2 == null) {
        break missingId;
      }

      id = R.id.key_3;
      Button key3 = ViewBindings.findChildViewById(rootView, id);
      if (key3 == null) {
        break missingId;
      }

      id = R.id.key_4;
      Button key4 = ViewBindings.findChildViewById(rootView, id);
      if (key4 == null) {
        break missingId;
      }

      id = R.id.key_5;
      Button key5 = ViewBindings.findChildViewById(rootView, id);
      if (key5 == null) {
        break missingId;
      }

      id = R.id.key_6;
      Button key6 = ViewBindings.findChildViewById(rootView, id);
      if (key6 == null) {
        break missingId;
      }

      id = R.id.key_7;
      Button key7 = ViewBindings.findChildViewById(rootView, id);
      if (key7 == null) {
        break missingId;
      }

      id = R.id.key_8;
      Button key8 = ViewBindings.findChildViewById(rootView, id);
      if (key8 == null) {
        break missingId;
      }

      id = R.id.key_9;
      Button key9 = ViewBindings.findChildViewById(rootView, id);
      if (key9 == null) {
        break missingId;
      }

      id = R.id.key_a;
      Button keyA = ViewBindings.findChildViewById(rootView, id);
      if (keyA == null) {
        break missingId;
      }

      id = R.id.key_b;
      Button keyB = ViewBindings.findChildViewById(rootView, id);
      if (keyB == null) {
        break missingId;
      }

      id = R.id.key_bs;
      Button keyBs = ViewBindings.findChildViewById(rootView, id);
      if (keyBs == null) {
        break missingId;
      }

      // Each Num-suffixed key is searched right after its plain counterpart in this sequence,
      // using its own id, so both must exist in the layout for bind to succeed.
      id = R.id.key_bs_num;
      Button keyBsNum = ViewBindings.findChildViewById(rootView, id);
      if (keyBsNum == null) {
        break missingId;
      }

      id = R.id.key_c;
      Button keyC = ViewBindings.findChildViewById(rootView, id);
      if (keyC == null) {
        break missingId;
      }

      id = R.id.key_clear;
      Button keyClear = ViewBindings.findChildViewById(rootView, id);
      if (keyClear == null) {
        break missingId;
      }

      id = R.id.key_colon_num;
      Button keyColonNum = ViewBindings.findChildViewById(rootView, id);
      if (keyColonNum == null) {
        break missingId;
      }

      id = R.id.key_d;
      Button keyD = ViewBindings.findChildViewById(rootView, id);
      if (keyD == null) {
        break missingId;
      }

      id = R.id.key_dash;
      Button keyDash = ViewBindings.findChildViewById(rootView, id);
      if (keyDash == null) {
        break missingId;
      }

      id = R.id.key_dash_num;
      Button keyDashNum = ViewBindings.findChildViewById(rootView, id);
      if (keyDashNum == null) {
        break missingId;
      }

      id = R.id.key_done;
      Button keyDone = ViewBindings.findChildViewById(rootView, id);
      if (keyDone == null) {
        break missingId;
      }

      id = R.id.key_dot;
      Button keyDot = ViewBindings.findChildViewById(rootView, id);
      if (keyDot == null) {
        break missingId;
      }

      id = R.id.key_dot_num;
      Button keyDotNum = ViewBindings.findChildViewById(rootView, id);
      if (keyDotNum == null) {
        break missingId;
      }

      id = R.id.key_e;
      Button keyE = ViewBindings.findChildViewById(rootView, id);
      if (keyE == null) {
        break missingId;
      }

      id = R.id.key_f;
      Button keyF = ViewBindings.findChildViewById(rootView, id);
      if (keyF == null) {
        break missingId;
      }

      id = R.id.key_g;
      Button keyG = ViewBindings.findChildViewById(rootView, id);
      if (keyG == null) {
        break missingId;
      }

      id = R.id.key_h;
      Button keyH = ViewBindings.findChildViewById(rootView, id);
      if (keyH == null) {
        break missingId;
      }

      id = R.id.key_http;
      Button keyHttp = ViewBindings.findChildViewById(rootView, id);
      if (keyHttp == null) {
        break missingId;
      }

      id = R.id.key_http_num;
      Button keyHttpNum = ViewBindings.findChildViewById(rootView, id);
      if (keyHttpNum == null) {
        break missingId;
      }

      id = R.id.key_https;
      Button keyHttps = ViewBindings.findChildViewById(rootView, id);
      if (keyHttps == null) {
        break missingId;
      }

      id = R.id.key_https_num;
      Button keyHttpsNum = ViewBindings.findChildViewById(rootView, id);
      if (keyHttpsNum == null) {
        break missingId;
      }

      id = R.id.key_i;
      Button keyI = ViewBindings.findChildViewById(rootView, id);
      if (keyI == null) {
        break missingId;
      }

      id = R.id.key_j;
      Button keyJ = ViewBindings.findChildViewById(rootView, id);
      if (keyJ == null) {
        break missingId;
      }

      id = R.id.key_k;
      Button keyK = ViewBindings.findChildViewById(rootView, id);
      if (keyK == null) {
        break missingId;
      }

      id = R.id.key_l;
      Button keyL = ViewBindings.findChildViewById(rootView, id);
      if (keyL == null) {
        break missingId;
      }

      id = R.id.key_m;
      Button keyM = ViewBindings.findChildViewById(rootView, id);
      if (keyM == null) {
        break missingId;
      }

      id = R.id.key_n;
      Button keyN = ViewBindings.findChildViewById(rootView, id);
      if (keyN == null) {
        break missingId;
      }

      id = R.id.key_o;
      Button keyO = ViewBindings.findChildViewById(rootView, id);
      if (keyO == null) {
        break missingId;
      }

      id = R.id.key_p;
      Button keyP = ViewBindings.findChildViewById(rootView, id);
      if (keyP == null) {
        break missingId;
      }

      id = R.id.key_q;
      Button keyQ = ViewBindings.findChildViewById(rootView, id);
      if (keyQ == null) {
        break missingId;
      }

      id = R.id.key_r;
      Button keyR = ViewBindings.findChildViewById(rootView, id);
      if (keyR == null) {
        break missingId;
      }

      id = R.id.key_s;
      Button keyS = ViewBindings.findChildViewById(rootView, id);
      if (keyS == null) {
        break missingId;
      }

      id = R.id.key_slash;
      Button keySlash = ViewBindings.findChildViewById(rootView, id);
      if (keySlash == null) {
        break missingId;
      }

      id = R.id.key_slash_num;
      Button keySlashNum = ViewBindings.findChildViewById(rootView, id);
      if (keySlashNum == null) {
        break missingId;
      }

      id = R.id.key_space;
      Button keySpace = ViewBindings.findChildViewById(rootView, id);
      if (keySpace == null) {
        break missingId;
      }

      id = R.id.key_t;
      Button keyT = ViewBindings.findChildViewById(rootView, id);
      if (keyT == null) {
        break missingId;
      }

      id = R.id.key_u;
      Button keyU = ViewBindings.findChildViewById(rootView, id);
      if (keyU == null) {
        break missingId;
      }

      id = R.id.key_v;
      Button keyV = ViewBindings.findChildViewById(rootView, id);
      if (keyV == null) {
        break missingId;
      }

      id = R.id.key_w;
      Button keyW = ViewBindings.findChildViewById(rootView, id);
      if (keyW == null) {
        break missingId;
      }

      id = R.id.key_x;
      Button keyX = ViewBindings.findChildViewById(rootView, id);
      if (keyX == null) {
        break missingId;
      }

      id = R.id.key_y;
      Button keyY = ViewBindings.findChildViewById(rootView, id);
      if (keyY == null) {
        break missingId;
      }

      id = R.id.key_z;
      Button keyZ = ViewBindings.findChildViewById(rootView, id);
      if (keyZ == null) {
        break missingId;
      }

      id = R.id.keyboard_letters_section;
      LinearLayout keyboardLettersSection = ViewBindings.findChildViewById(rootView, id);
      if (keyboardLettersSection == null) {
        break missingId;
      }

      id = R.id.keyboard_numeric_section;
      LinearLayout keyboardNumericSection = ViewBindings.findChildViewById(rootView, id);
      if (keyboardNumericSection == null) {
        break missingId;
      }

      id = R.id.url_bar;
      EditText urlBar = ViewBindings.findChildViewById(rootView, id);
      if (urlBar == null) {
        break missingId;
      }

      // Last check: once it passes, every local is non-null and the constructor call below is
      // reached.
      id = R.id.webview;
      WebView webview = ViewBindings.findChildViewById(rootView, id);
      if (webview == null) {
        break missingId;
      }

      // The root is cast only here, after all child lookups. Argument order must match the
      // constructor's parameter list exactly: most neighbouring arguments share the Button type,
      // so a swapped pair would still compile and quietly bind the wrong keys.
      return new ActivityBrowserBinding((RelativeLayout) rootView, browserKeyboard, browserProgress,
          browserToolbar, btnBack, btnConfig, btnFullscreen, btnGo, btnHideKeyboard, btnRefresh,
          btnRestoreKeyboard, fullscreenExitHotspot, key0, key1, key2, key3, key4, key5, key6, key7,
          key8, key9, keyA, keyB, keyBs, keyBsNum, keyC, keyClear, keyColonNum, keyD, keyDash,
          keyDashNum, keyDone, keyDot, keyDotNum, keyE, keyF, keyG, keyH, keyHttp, keyHttpNum,
          keyHttps, keyHttpsNum, keyI, keyJ, keyK, keyL, keyM, keyN, keyO, keyP, keyQ, keyR, keyS,
          keySlash, keySlashNum, keySpace, keyT, keyU, keyV, keyW, keyX, keyY, keyZ,
          keyboardLettersSection, keyboardNumericSection, urlBar, webview);
    }
    // Reached only through a break, with id holding the failed lookup; getResourceName turns it
    // into the package:type/entry form, so a missing key_c is reported by its full resource name
    // rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown instead of returning null, so callers receive either a fully bound object or none at
    // all; nothing in this class catches it.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
