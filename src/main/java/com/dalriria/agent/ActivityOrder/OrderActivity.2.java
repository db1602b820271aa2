package com.dalriria.agent.ActivityOrder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.TextView;

import com.dalriria.agent.Common;

/**
 * Order screen that asks, one dialog after another, for the trade point, contract, firm, stock and
 * operation types of an order. Each choice is asked only when more than one option exists and the
 * stored value is missing or not among the options.
 */
public final class OrderActivity extends Activity
{
    private TextView   button_goods_filter;
    private SQLiteOpenHelper db;
    private boolean    prefs_firmmessage;
    private boolean    prefs_goods3;
    private boolean    prefs_stockifmx;
    private boolean    prefs_use_contracts_order;
    private short      stock_extid;
    private short      firm_extid;
    private short      pricelist_extid;
    private short      dtype_extid;
    private short      dtype2_extid;
    private float      dtype_discount1;
    private float      dtype_discount2;
    private String     dtype_name1;
    private String     dtype_name2;
    private int        client_extid;
    private int        magazin_extid;
    private int        contract_extid;
    private float      discount;
    /**
     * Index into Common.filterArray. fill_mx_array may replace it, and the stock preference may
     * reset it to 1.
     */
    public int         goods_filter;
    /**
     * Number of choice dialogs shown whose selection handler has not yet run. When a handler
     * brings it to 0 and prefs_goods3 is set, the goods filter is opened. For example, if the
     * point and firm dialogs are both shown, the count is 2 and the filter opens only after the
     * second pick.
     */
    int dialog_count;

    /**
     * Chooses the client's trade point. No rows leaves magazin_extid unchanged. One row is taken
     * without asking. Several rows open a dialog only when no point is set or the set one is not
     * the client's.
     */
    private final void CreateMagazinDialog()
    {
        Cursor cur = this.db.getReadableDatabase().rawQuery("SELECT extid, name FROM clients_magazins WHERE client=" + this.client_extid + " ORDER BY name", null);
        // 1 until the stored magazin_extid is found among the rows, then 0.
        int mi = 1;
        // Rows fill the arrays by cursor position 0..count-1, so ids and names stay aligned for
        // the dialog index.
        final int[] magazin_ids = new int[cur.getCount()];
        final String[] magazin_names = new String[cur.getCount()];
        while (cur.moveToNext())
        {
            magazin_ids[cur.getPosition()] = cur.getInt(0);
            magazin_names[cur.getPosition()] = cur.getString(1);
            if (this.magazin_extid == magazin_ids[cur.getPosition()])
            {
                mi = 0;
            }
        }
        cur.close();
        if (magazin_ids.length == 1)
        {
            this.magazin_extid = magazin_ids[0];
            this.goods_filter = Common.fill_mx_array(this.db.getReadableDatabase(), this.client_extid, this.magazin_extid, this.goods_filter, this.button_goods_filter, 0, 1);
            // With prefs_stockifmx, any positive filter entry is replaced by filter 1.
            if (this.prefs_stockifmx && Common.filterArray[this.goods_filter] > 0)
            {
                this.goods_filter = 1;
            }
        }
        else if (magazin_ids.length > 1 && (this.magazin_extid == 0 || mi != 0))
        {
            // The distinct point types decide whether a type has to be picked first.
            cur = this.db.getReadableDatabase().rawQuery("SELECT ptype FROM clients_magazins WHERE client=" + this.client_extid + " GROUP BY ptype ORDER BY ptype", null);
            final String[] magazin_ptypes = new String[cur.getCount()];
            while (cur.moveToNext())
            {
                magazin_ptypes[cur.getPosition()] = cur.getString(0);
            }
            cur.close();
            if (magazin_ptypes.length == 1)
            {
                // Not cancelable: the count only goes down in the item handler, so back-out would
                // keep the goods filter from opening on its own.
                new AlertDialog.Builder(this).setCancelable(false).setTitle("\u0422\u043e\u0440\u0433.\u0442\u043e\u0447\u043a\u0430:").setItems(magazin_names, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface d, final int w)
                    {
                        OrderActivity.this.magazin_extid = magazin_ids[w];
                        // The message is shown before the filter and history are rebuilt for the
                        // new point.
                        Common.showClientMessage(OrderActivity.this, OrderActivity.this.db.getReadableDatabase(), OrderActivity.this.client_extid, OrderActivity.this.magazin_extid, "#order_message");
                        OrderActivity.this.goods_filter = Common.fill_mx_array(OrderActivity.this.db.getReadableDatabase(), OrderActivity.this.client_extid, OrderActivity.this.magazin_extid, OrderActivity.this.goods_filter, OrderActivity.this.button_goods_filter, 0, 1);
                        if (OrderActivity.this.prefs_stockifmx && Common.filterArray[OrderActivity.this.goods_filter] > 0)
                        {
                            OrderActivity.this.goods_filter = 1;
                        }
                        OrderActivity.this.PrepareHistory();
                        // A filter entry of -3 skips refilling the list.
                        if (Common.filterArray[OrderActivity.this.goods_filter] != -3)
                        {
                            OrderActivity.this.refillListView();
                        }
                        // Closing out this dialog; the goods filter opens only when no other
                        // dialog is still pending.
                        --OrderActivity.this.dialog_count;
                        if (OrderActivity.this.prefs_goods3 && OrderActivity.this.dialog_count == 0)
                        {
                            OrderActivity.this.button_goods_filter.performClick();
                        }
                    }
                }).show();
            }
            else
            {
                // First pick a point type, or "all" to choose from every point of the client
                new AlertDialog.Builder(this).setCancelable(false).setTitle("\u0422\u0438\u043f \u0442\u043e\u0447\u043a\u0438:").setNeutralButton("\u0412\u0421\u0415", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface d, final int w)
                    {
                        new AlertDialog.Builder(OrderActivity.this).setCancelable(false).setTitle("\u0422\u043e\u0440\u0433.\u0442\u043e\u0447\u043a\u0430:").setItems(magazin_names, (d1, w1) ->
                        {
                            OrderActivity.this.magazin_extid = magazin_ids[w1];
                            Common.showClientMessage(OrderActivity.this, OrderActivity.this.db.getReadableDatabase(), OrderActivity.this.client_extid, OrderActivity.this.magazin_extid, "#order_message");
                            OrderActivity.this.goods_filter = Common.fill_mx_array(OrderActivity.this.db.getReadableDatabase(), OrderActivity.this.client_extid, OrderActivity.this.magazin_extid, OrderActivity.this.goods_filter, OrderActivity.this.button_goods_filter, 0, 1);
                            if (OrderActivity.this.prefs_stockifmx && Common.filterArray[OrderActivity.this.goods_filter] > 0)
                            {
                                OrderActivity.this.goods_filter = 1;
                            }
                            OrderActivity.this.PrepareHistory();
                            if (Common.filterArray[OrderActivity.this.goods_filter] != -3)
                            {
                                OrderActivity.this.refillListView();
                            }
                        }).show();
                    }
                }).setItems(magazin_ptypes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface d, final int w)
                    {
                        // The type is passed as a bound argument; the client id is an int joined
                        // into the text.
                        final Cursor cur = OrderActivity.this.db.getReadableDatabase().rawQuery("SELECT extid, name FROM clients_magazins WHERE client=" + OrderActivity.this.client_extid + " AND ptype=? ORDER BY name", new String[] { magazin_ptypes[w] });
                        final int[] magazin_ids1 = new int[cur.getCount()];
                        final String[] magazin_names1 = new String[cur.getCount()];
                        while (cur.moveToNext())
                        {
                            magazin_ids1[cur.getPosition()] = cur.getInt(0);
                            magazin_names1[cur.getPosition()] = cur.getString(1);
                        }
                        cur.close();
                        new AlertDialog.Builder(OrderActivity.this).setCancelable(false).setTitle("\u0422\u043e\u0440\u0433.\u0442\u043e\u0447\u043a\u0430:").setItems(magazin_names1, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(final DialogInterface d1, final int w1)
                            {
                                OrderActivity.this.magazin_extid = magazin_ids1[w1];
                                Common.showClientMessage(OrderActivity.this, OrderActivity.this.db.getReadableDatabase(), OrderActivity.this.client_extid, OrderActivity.this.magazin_extid, "#order_message");
                                OrderActivity.this.goods_filter = Common.fill_mx_array(OrderActivity.this.db.getReadableDatabase(), OrderActivity.this.client_extid, OrderActivity.this.magazin_extid, OrderActivity.this.goods_filter, OrderActivity.this.button_goods_filter, 0, 1);
                                if (OrderActivity.this.prefs_stockifmx && Common.filterArray[OrderActivity.this.goods_filter] > 0)
                                {
                                    OrderActivity.this.goods_filter = 1;
                                }
                                OrderActivity.this.PrepareHistory();
                                if (Common.filterArray[OrderActivity.this.goods_filter] != -3)
                                {
                                    OrderActivity.this.refillListView();
                                }
                                --OrderActivity.this.dialog_count;
                                if (OrderActivity.this.prefs_goods3 && OrderActivity.this.dialog_count == 0)
                                {
                                    OrderActivity.this.button_goods_filter.performClick();
                                }
                            }
                        }).show();
                    }
                }).show();
            }
            // Counted once, after show() returns. Selection handlers run later on the UI thread,
            // so they see the increased count.
            ++this.dialog_count;
        }
    }

    /**
     * Chooses the firm among firms with onlypko=0. One firm is taken without asking and may chain
     * the contract dialog. Several firms open a dialog only when no firm is set or the set one is
     * not listed.
     */
    private final void CreateFirmDialog()
    {
        final Cursor cur = this.db.getReadableDatabase().rawQuery("SELECT extid, name FROM firms WHERE onlypko=0", null);
        int mi = 1;
        final short[] firm_ids = new short[cur.getCount()];
        final String[] firm_names = new String[cur.getCount()];
        while (cur.moveToNext())
        {
            firm_ids[cur.getPosition()] = cur.getShort(0);
            firm_names[cur.getPosition()] = cur.getString(1);
            if (this.firm_extid == firm_ids[cur.getPosition()])
            {
                mi = 0;
            }
        }
        cur.close();
        if (firm_ids.length == 1)
        {
            this.firm_extid = firm_ids[0];
            // The contract is asked for only when contracts are enabled and none has been chosen
            // yet.
            if (this.prefs_use_contracts_order && this.contract_extid == 0)
            {
                this.CreateContractDialog();
            }
            if (this.prefs_firmmessage)
            {
                Common.showClientMessage(this, this.db.getReadableDatabase(), this.client_extid, this.firm_extid, "#order_message");
            }
        }
        else
        {
            // Also returns on zero firms, leaving firm_extid as it was.
            if (firm_ids.length <= 1 || this.firm_extid != 0 && mi == 0)
            {
                return;
            }
            new AlertDialog.Builder(this).setCancelable(false).setTitle("\u0424\u0438\u0440\u043c\u0430:").setItems(firm_names, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(final DialogInterface d, final int w)
                {
                    OrderActivity.this.firm_extid = firm_ids[w];
                    // Picking a firm can open the contract dialog as well, on top of this one.
                    if (OrderActivity.this.prefs_use_contracts_order && OrderActivity.this.contract_extid == 0)
                    {
                        OrderActivity.this.CreateContractDialog();
                    }
                    if (OrderActivity.this.prefs_firmmessage)
                    {
                        Common.showClientMessage(OrderActivity.this, OrderActivity.this.db.getReadableDatabase(), OrderActivity.this.client_extid, OrderActivity.this.firm_extid, "#order_message");
                    }
                    --OrderActivity.this.dialog_count;
                    if (OrderActivity.this.prefs_goods3 && OrderActivity.this.dialog_count == 0)
                    {
                        OrderActivity.this.button_goods_filter.performClick();
                    }
                }
            }).show();
            ++this.dialog_count;
        }
    }

    /**
     * Chooses the stock. The agent's own stock goes first, followed by every stock not bound to an
     * agent.
     */
    private final void CreateStockDialog()
    {
        // Stocks used by agents are left out, so the agent's stock is not listed twice.
        final Cursor cur = this.db.getReadableDatabase().rawQuery("SELECT extid, name FROM stocks WHERE extid NOT IN (SELECT stock FROM agents)", null);
        int mi = 1;
        // Slot 0 is reserved for the agent's own stock
        final short[] stock_ids = new short[cur.getCount() + 1];
        final String[] stock_names = new String[cur.getCount() + 1];
        while (cur.moveToNext())
        {
            stock_ids[cur.getPosition() + 1] = cur.getShort(0);
            stock_names[cur.getPosition() + 1] = cur.getString(1);
            if (this.stock_extid == stock_ids[cur.getPosition() + 1])
            {
                mi = 0;
            }
        }
        cur.close();
        final Cursor curt = this.db.getReadableDatabase().rawQuery("SELECT stock, stockname FROM agents", null);
        // Only the first agents row is used. With no row, slot 0 stays 0 with a null name.
        if (curt.moveToFirst())
        {
            stock_ids[0] = curt.getShort(0);
            stock_names[0] = curt.getString(1);
            if (this.stock_extid == stock_ids[0])
            {
                mi = 0;
            }
        }
        curt.close();
        // Length is at least 1. It is exactly 1 when there are no other stocks, and then the agent
        // stock is taken.
        if (stock_ids.length == 1)
        {
            this.stock_extid = stock_ids[0];
        }
        else
        {
            if (stock_ids.length <= 1 || this.stock_extid != 0 && mi == 0)
            {
                return;
            }
            new AlertDialog.Builder(this).setCancelable(false).setTitle("\u0421\u043a\u043b\u0430\u0434:").setItems(stock_names, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(final DialogInterface d, final int w)
                {
                    OrderActivity.this.stock_extid = stock_ids[w];
                }
            }).show();
            ++this.dialog_count;
        }
    }

    /**
     * Chooses the operation type among dtypes with orders=1 and keeps its name and discount
     * together with the id.
     */
    private final void CreateDtypeDialog()
    {
        final Cursor cur = this.db.getReadableDatabase().rawQuery("SELECT extid, name, discount FROM dtypes WHERE orders=1", null);
        int mi = 1;
        final short[] dtype_ids = new short[cur.getCount()];
        final String[] dtype_names = new String[cur.getCount()];
        final float[] dtype_discounts = new float[cur.getCount()];
        while (cur.moveToNext())
        {
            dtype_ids[cur.getPosition()] = cur.getShort(0);
            dtype_names[cur.getPosition()] = cur.getString(1);
            dtype_discounts[cur.getPosition()] = cur.getFloat(2);
            // A stored type that is still listed gets its name and discount refreshed from the
            // table, even when no dialog follows.
            if (this.dtype_extid == dtype_ids[cur.getPosition()])
            {
                this.dtype_name1 = dtype_names[cur.getPosition()];
                this.dtype_discount1 = dtype_discounts[cur.getPosition()];
                this.setDiscountText();
                mi = 0;
            }
        }
        cur.close();
        // A single type overrides any stored one.
        if (dtype_ids.length == 1)
        {
            this.dtype_extid = dtype_ids[0];
            this.dtype_name1 = dtype_names[0];
            this.dtype_discount1 = dtype_discounts[0];
            this.setDiscountText();
        }
        else
        {
            // Zero rows return here, leaving the type and discount unchanged.
            if (dtype_ids.length <= 1 || this.dtype_extid != 0 && mi == 0)
            {
                return;
            }
            new AlertDialog.Builder(this).setCancelable(false).setTitle("\u0422\u0438\u043f \u043e\u043f\u0435\u0440\u0430\u0446\u0438\u0438:").setItems(dtype_names, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(final DialogInterface d, final int w)
                {
                    OrderActivity.this.dtype_extid = dtype_ids[w];
                    OrderActivity.this.dtype_name1 = dtype_names[w];
                    OrderActivity.this.dtype_discount1 = dtype_discounts[w];
                    OrderActivity.this.setDiscountText();
                    --OrderActivity.this.dialog_count;
                    if (OrderActivity.this.prefs_goods3 && OrderActivity.this.dialog_count == 0)
                    {
                        OrderActivity.this.button_goods_filter.performClick();
                    }
                }
            }).show();
            ++this.dialog_count;
        }
    }

    /**
     * Same as CreateDtypeDialog, for the second operation type, from dtypes with orders2=1.
     */
    private final void CreateDtype2Dialog()
    {
        final Cursor cur = this.db.getReadableDatabase().rawQuery("SELECT extid, name, discount FROM dtypes WHERE orders2=1", null);
        int mi = 1;
        final short[] dtype_ids = new short[cur.getCount()];
        final String[] dtype_names = new String[cur.getCount()];
        final float[] dtype_discounts = new float[cur.getCount()];
        while (cur.moveToNext())
        {
            dtype_ids[cur.getPosition()] = cur.getShort(0);
            dtype_names[cur.getPosition()] = cur.getString(1);
            dtype_discounts[cur.getPosition()] = cur.getFloat(2);
            if (this.dtype2_extid == dtype_ids[cur.getPosition()])
            {
                this.dtype_name2 = dtype_names[cur.getPosition()];
                this.dtype_discount2 = dtype_discounts[cur.getPosition()];
                this.setDiscountText();
                mi = 0;
            }
        }
        cur.close();
        if (dtype_ids.length == 1)
        {
            this.dtype2_extid = dtype_ids[0];
            this.dtype_name2 = dtype_names[0];
            this.dtype_discount2 = dtype_discounts[0];
            this.setDiscountText();
        }
        else
        {
            if (dtype_ids.length <= 1 || this.dtype2_extid != 0 && mi == 0)
            {
                return;
            }
            new AlertDialog.Builder(this).setCancelable(false).setTitle("\u0422\u0438\u043f \u043e\u043f\u0435\u0440\u0430\u0446\u0438\u0438 2:").setItems(dtype_names, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(final DialogInterface d, final int w)
                {
                    OrderActivity.this.dtype2_extid = dtype_ids[w];
                    OrderActivity.this.dtype_name2 = dtype_names[w];
                    OrderActivity.this.dtype_discount2 = dtype_discounts[w];
                    OrderActivity.this.setDiscountText();
                    --OrderActivity.this.dialog_count;
                    if (OrderActivity.this.prefs_goods3 && OrderActivity.this.dialog_count == 0)
                    {
                        OrderActivity.this.button_goods_filter.performClick();
                    }
                }
            }).show();
            ++this.dialog_count;
        }
    }

    /**
     * Loads the client's contract defaults, checks the price list, then shows the choice dialogs
     * in order. If none were shown, it opens the goods filter at once.
     */
    private final void fillDialogArrays()
    {
        // Of several contracts, the one with the highest principal value supplies the defaults.
        Cursor curt = this.db.getReadableDatabase().rawQuery("SELECT pricelist, discount FROM clients_contracts WHERE client=" + this.client_extid + " ORDER BY principal DESC LIMIT 1", null);
        if (curt.moveToFirst())
        {
            // A contract price list of 0 keeps the current price list. The contract discount is
            // always taken.
            if (curt.getShort(0) != 0)
            {
                this.pricelist_extid = curt.getShort(0);
            }
            this.discount = curt.getFloat(1);
            this.setDiscountText();
        }
        curt.close();
        // A price list id with no row in pricelists is reset to 0 before the price list dialog
        // reads it.
        curt = this.db.getReadableDatabase().rawQuery("SELECT name FROM pricelists WHERE extid=" + this.pricelist_extid, null);
        if (!curt.moveToFirst())
        {
            this.pricelist_extid = 0;
        }
        curt.close();
        // The point is chosen before the contract and firm, and all of these before stock and
        // types. Each create call only shows its dialog and returns, so several dialogs can be
        // open at once.
        this.CreatePricelistDialog();
        this.CreateMagazinDialog();
        if (this.prefs_use_contracts_order)
        {
            this.CreateContractDialog();
        }
        this.CreateFirmDialog();
        this.CreateStockDialog();
        this.CreateDtypeDialog();
        this.CreateDtype2Dialog();
        // Every create call has returned by now, so a count of 0 means no dialog was shown.
        if (this.prefs_goods3 && this.dialog_count == 0)
        {
            this.button_goods_filter.performClick();
        }
    }

}
