package com.aldevia.qdq.activities.account;

import com.aldevia.qdq.activities.BaseActivity;

/**
 * The older purchase screen. Only its debug flag is still read; PurchaseListActivity is the
 * purchase screen in use.
 */
public class PurchaseActivity extends BaseActivity {
    public static boolean DEBUG_MESSAGES = false;
}
