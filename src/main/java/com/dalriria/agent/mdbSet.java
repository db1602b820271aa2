/*
 * Describes the app's SQLite schema as groups of string constants and turns them into CREATE TABLE
 * statements by reflection. Each public nested class stands for one table: its simple name becomes
 * the table name. Each public field whose name does not start with '_' or '$' becomes a column,
 * named after the field rather than its string value. getdbCREATE_STRING walks the public member
 * classes and asks getCREATE_STRING for one statement per class, and the column type is chosen
 * from the field name alone. In every class shown, each constant's value equals its field name and
 * _DATATABLE_NAME equals the class name, so queries built from the constants match the generated
 * schema. Because each statement uses IF NOT EXISTS, adding a field only shapes tables created
 * afterwards; an existing table keeps its old columns.
 */
package com.dalriria.agent;

import android.provider.BaseColumns;

import java.lang.reflect.Field;

/**
 * Holds no state and is never instantiated here; it only groups the table classes so getClasses
 * can find them. Any public nested class added to it, even one not meant as a table, also gets a
 * CREATE TABLE statement.
 */
public final class mdbSet{
	
    /**
     * Yields docdate, docnumber and doctype as TEXT, and mcc, mnc, lac, cid, strength and sent as
     * INTEGER, since those six names match no case in the type switch and fall to its default.
     */
    public static final class gsmlocations implements BaseColumns{
		/**
		 * Never becomes a column because its name starts with '_'; the builder takes the table
		 * name from the class's simple name, which this string matches.
		 */
		public final static String _DATATABLE_NAME = "gsmlocations";
		public final static String docdate = "docdate";
		public final static String docnumber = "docnumber";
		public final static String doctype = "doctype";
		public final static String mcc = "mcc";
		public final static String mnc = "mnc";
		public final static String lac = "lac";
		public final static String cid = "cid";
		public final static String strength = "strength";
		public final static String sent = "sent";
	}
    
    /**
     * Yields good and size as INTEGER and name as TEXT.
     */
    public static final class goods_photos implements BaseColumns{
		public final static String _DATATABLE_NAME = "goods_photos";
		public final static String good = "good";
		public final static String name = "name";
		public final static String size = "size";
	}
    
	/**
	 * Besides extid, yields good as INTEGER, name as TEXT and multiplier as NUMERIC, so fractional
	 * multipliers keep their fraction.
	 */
	public static final class goods_units implements BaseColumns{
		public final static String _DATATABLE_NAME = "goods_units";
		public final static String good = "good";
		public final static String extid = "extid";
		public final static String name = "name";
		public final static String multiplier = "multiplier";
	}
    
	/**
	 * Besides extid, yields islevel and parent as INTEGER by the switch default.
	 */
	public static final class goods_subgroups implements BaseColumns{
		public final static String _DATATABLE_NAME = "goods_subgroups";
		public final static String extid = "extid";
		public final static String islevel = "islevel";
		public final static String parent = "parent";
	}
    
	/**
	 * Yields good as INTEGER and info as TEXT.
	 */
	public static final class goods_info implements BaseColumns{
		public final static String _DATATABLE_NAME = "goods_info";
		public final static String good = "good";
		public final static String info = "info";
	}
    
	/**
	 * Yields good and stock as INTEGER and amount as NUMERIC.
	 */
	public static final class goods_deps implements BaseColumns{
		public final static String _DATATABLE_NAME = "goods_deps";
		public final static String good = "good";
		public final static String stock = "stock";
		public final static String amount = "amount";
	}
    
	/**
	 * Yields good, isgroup and stock as INTEGER and amount as NUMERIC.
	 */
	public static final class goods_stocks implements BaseColumns{
		public final static String _DATATABLE_NAME = "goods_stocks";
		public final static String good = "good";
		public final static String isgroup = "isgroup";
		public final static String stock = "stock";
		public final static String amount = "amount";
	}
    
	/**
	 * Yields id, good, size and sent as INTEGER and name and info as TEXT. The id column is an
	 * ordinary column beside the generated _id key and carries no uniqueness rule.
	 */
	public static final class goods_reports_photos implements BaseColumns{
		public final static String _DATATABLE_NAME = "goods_reports_photos";
		public final static String id = "id";
		public final static String good = "good";
		public final static String name = "name";
		public final static String size = "size";
		public final static String info = "info";
		public final static String sent = "sent";
	}
    
	/**
	 * Yields id, dtype, dtype2 and good as INTEGER, info and info2 as TEXT, and facing, quantity,
	 * price, price2 and price3 as NUMERIC.
	 */
	public static final class goods_reports_items implements BaseColumns{
		public final static String _DATATABLE_NAME = "goods_reports_items";
		public final static String id = "id";
		public final static String dtype = "dtype";
		public final static String dtype2 = "dtype2";
		public final static String good = "good";
		public final static String facing = "facing";
		public final static String quantity = "quantity";
		public final static String price = "price";
		public final static String info = "info";
		public final static String info2 = "info2";
		public final static String price2 = "price2";
		public final static String price3 = "price3";
	}

    
	/**
	 * Besides extid, yields client, mx, dtype, dtype2, id, magazin and sent as INTEGER, and ddate,
	 * number, ddate2 and info as TEXT.
	 */
	public static final class goods_reports implements BaseColumns{
		public final static String _DATATABLE_NAME = "goods_reports";
		public final static String extid = "extid";
		public final static String client = "client";
		public final static String mx = "mx";
		public final static String dtype = "dtype";
		public final static String dtype2 = "dtype2";
		public final static String ddate = "ddate";
		public final static String number = "number";
		public final static String ddate2 = "ddate2";
		public final static String info = "info";
		public final static String id = "id";
		public final static String magazin = "magazin";
		public final static String sent = "sent";
	}
    
	/**
	 * Yields good, pricelist, isgroup, islevel, parent and unit as INTEGER, name, namelow and info
	 * as TEXT, and amount and price as NUMERIC.
	 */
	public static final class goods_pricelists implements BaseColumns{
		public final static String _DATATABLE_NAME = "goods_pricelists";
		public final static String good = "good";
		public final static String pricelist = "pricelist";
		public final static String isgroup = "isgroup";
		public final static String islevel = "islevel";
		public final static String name = "name";
		public final static String namelow = "namelow";
		public final static String parent = "parent";
		public final static String unit = "unit";
		public final static String info = "info";
		public final static String amount = "amount";
		public final static String price = "price";
	}
    
	/**
	 * Yields name as TEXT, pcent as NUMERIC and id as INTEGER.
	 */
	public static final class upcounts implements BaseColumns{
		public final static String _DATATABLE_NAME = "upcounts";
		public final static String name = "name";
		public final static String pcent = "pcent";
		public final static String id = "id";
	}
    
	/**
	 * Yields good, ctype, ban and pt as INTEGER, quantity and price as NUMERIC, and info and
	 * vygoda as TEXT.
	 */
	public static final class goods_ctypes implements BaseColumns{
		public final static String _DATATABLE_NAME = "goods_ctypes";
		public final static String good = "good";
		public final static String ctype = "ctype";
		public final static String ban = "ban";
		public final static String quantity = "quantity";
		public final static String price = "price";
		public final static String info = "info";
		public final static String vygoda = "vygoda";
		public final static String pt = "pt";
	}
    
	/**
	 * Besides extid, yields parent, isgroup and islevel as INTEGER, name, unitname, namelow and
	 * info as TEXT, and wt as NUMERIC.
	 */
	public static final class goods implements BaseColumns{
		public final static String _DATATABLE_NAME = "goods";
		public final static String extid = "extid";
		public final static String parent = "parent";
		public final static String isgroup = "isgroup";
		public final static String islevel = "islevel";
		public final static String name = "name";
		public final static String unitname = "unitname";
		public final static String wt = "wt";
		public final static String namelow = "namelow";
		public final static String info = "info";
	}
    
	/**
	 * Besides extid, yields name as TEXT.
	 */
	public static final class projects implements BaseColumns {
		public final static String _DATATABLE_NAME = "projects";
		public final static String name = "name";
		public final static String extid = "extid";
	}
    
	/**
	 * Besides extid, yields name, torg12name and uuid as TEXT and onlypko as INTEGER.
	 */
	public static final class firms implements BaseColumns {
		public final static String _DATATABLE_NAME = "firms";
		public final static String extid = "extid";
		public final static String name = "name";
		public final static String onlypko = "onlypko";
		public final static String torg12name = "torg12name";
		public final static String uuid = "uuid";
	}
    
	/**
	 * Besides extid, yields name as TEXT and discount as NUMERIC. The remaining fields share names
	 * with tables but are plain INTEGER columns here, since the switch has no case for them.
	 */
	public static final class dtypes implements BaseColumns {
		public final static String _DATATABLE_NAME = "dtypes";
		public final static String extid = "extid";
		public final static String name = "name";
		public final static String discount = "discount";
		public final static String orders = "orders";
		public final static String orders2 = "orders2";
		public final static String retorders = "retorders";
		public final static String pkos = "pkos";
		public final static String goods_reports = "goods_reports";
		public final static String goods_reports2 = "goods_reports2";
		public final static String gri = "gri";
		public final static String visits = "visits";
	}
    
	/**
	 * Yields client, good and magazin as INTEGER and ddate and info as TEXT.
	 */
	public static final class salehist implements BaseColumns {
		public final static String _DATATABLE_NAME = "salehist";
		public final static String client = "client";
		public final static String good = "good";
		public final static String ddate = "ddate";
		public final static String info = "info";
		public final static String magazin = "magazin";
	}
    
	/**
	 * Yields client and good as INTEGER and profit as NUMERIC; for example the statement reads
	 * (_id INTEGER PRIMARY KEY AUTOINCREMENT, client INTEGER, good INTEGER, profit NUMERIC) when
	 * getFields lists them in declaration order.
	 */
	public static final class profits implements BaseColumns {
		public final static String _DATATABLE_NAME = "profits";
		public final static String client = "client";
		public final static String good = "good";
		public final static String profit = "profit";
	}
    
	/**
	 * Yields dtype, client, good, damount and islevel as INTEGER, dlimit and dvalue as NUMERIC,
	 * and start and finish as TEXT; damount is INTEGER because only the exact name amount is in
	 * the NUMERIC list.
	 */
	public static final class discounts implements BaseColumns {
		public final static String _DATATABLE_NAME = "discounts";
		public final static String dtype = "dtype";
		public final static String client = "client";
		public final static String good = "good";
		public final static String damount = "damount";
		public final static String dlimit = "dlimit";
		public final static String dvalue = "dvalue";
		public final static String start = "start";
		public final static String finish = "finish";
		public final static String islevel = "islevel";
	}
    
	/**
	 * Yields client, contract and firm as INTEGER and debt as NUMERIC.
	 */
	public static final class contracts_debts implements BaseColumns {
		public final static String _DATATABLE_NAME = "contracts_debts";
		public final static String client = "client";
		public final static String contract = "contract";
		public final static String firm = "firm";
		public final static String debt = "debt";
	}
    
	/**
	 * Yields ddate and name as TEXT and sent as INTEGER.
	 */
	public static final class connect_errors implements BaseColumns {
		public final static String _DATATABLE_NAME = "connect_errors";
		public final static String ddate = "ddate";
		public final static String name = "name";
		public final static String sent = "sent";
	}
    
	/**
	 * Yields client, magazin and sent as INTEGER, and ddate, longitude and latitude as TEXT, so
	 * coordinates are stored as text.
	 */
	public static final class clients_points implements BaseColumns {
		public final static String _DATATABLE_NAME = "clients_points";
		public final static String client = "client";
		public final static String magazin = "magazin";
		public final static String ddate = "ddate";
		public final static String longitude = "longitude";
		public final static String latitude = "latitude";
		public final static String sent = "sent";
	}
    
	/**
	 * Yields client, magazin, size and sent as INTEGER and name as TEXT.
	 */
	public static final class clients_photos implements BaseColumns {
		public final static String _DATATABLE_NAME = "clients_photos";
		public final static String client = "client";
		public final static String magazin = "magazin";
		public final static String name = "name";
		public final static String size = "size";
		public final static String sent = "sent";
	}
    
	/**
	 * Yields client and magazin as INTEGER and name and info as TEXT.
	 */
	public static final class clients_properties implements BaseColumns {
		public final static String _DATATABLE_NAME = "clients_properties";
		public final static String client = "client";
		public final static String magazin = "magazin";
		public final static String name = "name";
		public final static String info = "info";
	}
    
	/**
	 * Besides extid, yields client as INTEGER and name, namelow and ptype as TEXT.
	 */
	public static final class clients_magazins implements BaseColumns {
		public final static String _DATATABLE_NAME = "clients_magazins";
		public final static String client = "client";
		public final static String extid = "extid";
		public final static String name = "name";
		public final static String namelow = "namelow";
		public final static String ptype = "ptype";
	}
    
	/**
	 * Every column here falls to the switch default, so client, magazin and ctype are all INTEGER.
	 */
	public static final class clients_ctypes implements BaseColumns {
		public final static String _DATATABLE_NAME = "clients_ctypes";
		public final static String client = "client";
		public final static String magazin = "magazin";
		public final static String ctype = "ctype";
	}
    
	/**
	 * Besides extid, yields client, firm, pricelist, principal, debtlimit and deferment as
	 * INTEGER, name and uuid as TEXT, and discount as NUMERIC; debtlimit is INTEGER even though
	 * debt is NUMERIC.
	 */
	public static final class clients_contracts implements BaseColumns {
		public final static String _DATATABLE_NAME = "clients_contracts";
		public final static String client = "client";
		public final static String extid = "extid";
		public final static String firm = "firm";
		public final static String name = "name";
		public final static String pricelist = "pricelist";
		public final static String discount = "discount";
		public final static String principal = "principal";
		public final static String debtlimit = "debtlimit";
		public final static String deferment = "deferment";
		public final static String uuid = "uuid";
	}
    
	/**
	 * Besides extid, yields uuid, inn, name and namelow as TEXT, isgroup, parent and salesban as
	 * INTEGER, and debt as NUMERIC.
	 */
	public static final class clients implements BaseColumns {
		public final static String _DATATABLE_NAME = "clients";
		public final static String uuid = "uuid";
		public final static String extid = "extid";
		public final static String inn = "inn";
		public final static String isgroup = "isgroup";
		public final static String parent = "parent";
		public final static String name = "name";
		public final static String namelow = "namelow";
		public final static String salesban = "salesban";
		public final static String debt = "debt";
	}
    
	/**
	 * Yields name and info as TEXT.
	 */
	public static final class agents_properties implements BaseColumns {
		public final static String _DATATABLE_NAME = "agents_properties";
		public final static String name = "name";
		public final static String info = "info";
	}
    
    /**
     * Besides extid, yields name, start, finish and info as TEXT.
     */
    public static final class messages implements BaseColumns  {
        public final static String _DATATABLE_NAME = "messages";
        public final static String extid = "extid";
        public final static String name = "name";
        public final static String start = "start";
        public final static String finish = "finish";
        public final static String info = "info";
	}
    
    /**
     * Besides extid, yields name, code, lastconnection, newip, usestring and stockname as TEXT.
     * stock, base_price, toround, assortment, grant_price and grant_discount become INTEGER
     * because the match is on the whole name, so base_price does not count as price.
     */
    public static final class agents implements BaseColumns  {
        public final static String _DATATABLE_NAME = "agents";
        public final static String extid = "extid";
        public final static String name = "name";
        public final static String code = "code";
        public final static String lastconnection = "lastconnection";
        public final static String newip = "newip";
        public final static String usestring = "usestring";
        public final static String stockname = "stockname";
        public final static String stock = "stock";
        public final static String base_price = "base_price";
        public final static String toround = "toround";
        public final static String assortment = "assortment";
        public final static String grant_price = "grant_price";
        public final static String grant_discount = "grant_discount";
	}
    
    /**
     * Yields magazin and client as INTEGER and dsum as NUMERIC.
     */
    public static final class rlimits implements BaseColumns {
		public final static String _DATATABLE_NAME = "rlimits";
		public final static String magazin = "magazin";
		public final static String dsum = "dsum";
		public final static String client = "client";
	}
    
    /**
     * Every column falls to the switch default, so red, green, blue and good are all INTEGER.
     */
    public static final class goods_colors implements BaseColumns {
		public final static String _DATATABLE_NAME = "goods_colors";
		public final static String red = "red";
		public final static String green = "green";
		public final static String blue = "blue";
		public final static String good = "good";
	}
    
    /**
     * Yields client, magazin and good as INTEGER and facing and quantity as NUMERIC.
     */
    public static final class report_plan implements BaseColumns {
		public final static String _DATATABLE_NAME = "report_plan";
		public final static String client = "client";
		public final static String magazin = "magazin";
		public final static String good = "good";
		public final static String facing = "facing";
		public final static String quantity = "quantity";
	}
    
    /**
     * Yields code and name as TEXT and id and detail as INTEGER.
     */
    public static final class places implements BaseColumns {
		public final static String _DATATABLE_NAME = "places";
		public final static String code = "code";
		public final static String id = "id";
		public final static String name = "name";
		public final static String detail = "detail";
	}
    
    /**
     * Yields client, magazin, place, plan and good as INTEGER, info as TEXT and facing as NUMERIC.
     */
    public static final class report_places_plan implements BaseColumns {
		public final static String _DATATABLE_NAME = "report_places_plan";
		public final static String client = "client";
		public final static String magazin = "magazin";
		public final static String place = "place";
		public final static String plan = "plan";
		public final static String info = "info";
		public final static String good = "good";
		public final static String facing = "facing";
	}
    
    /**
     * Yields id, place and good as INTEGER, facing as NUMERIC and info as TEXT.
     */
    public static final class goods_reports_places implements BaseColumns {
		public final static String _DATATABLE_NAME = "goods_reports_places";
		public final static String id = "id";
		public final static String place = "place";
		public final static String good = "good";
		public final static String facing = "facing";
		public final static String info = "info";
	}
    
    /**
     * Yields good and box as INTEGER and quantity as NUMERIC.
     */
    public static final class goods_minq implements BaseColumns {
		public final static String _DATATABLE_NAME = "goods_minq";
		public final static String good = "good";
		public final static String box = "box";
		public final static String quantity = "quantity";
	}
    
	/**
	 * Yields number, uuid, ddate and info as TEXT, firm and sent as INTEGER, and dsum as NUMERIC.
	 */
	public static final class kkm_log implements BaseColumns {
		public final static String _DATATABLE_NAME = "kkm_log";
		public final static String number = "number";
		public final static String uuid = "uuid";
		public final static String firm = "firm";
		public final static String ddate = "ddate";
		public final static String dsum = "dsum";
		public final static String sent = "sent";
		public final static String info = "info";
	}
    
    /**
     * Yields emailphone, ddate, uuid, saleid, info and number as TEXT, pko, sent and firm as
     * INTEGER, and dsum as NUMERIC.
     */
    public static final class checks implements BaseColumns {
		public final static String _DATATABLE_NAME = "checks";
		public final static String emailphone = "emailphone";
		public final static String ddate = "ddate";
		public final static String uuid = "uuid";
		public final static String saleid = "saleid";
		public final static String info = "info";
		public final static String pko = "pko";
		public final static String sent = "sent";
		public final static String number = "number";
		public final static String dsum = "dsum";
		public final static String firm = "firm";
	}
    
	/**
	 * Yields uuid, name, country and gtd as TEXT, good and vat_rate as INTEGER, and quantity,
	 * price, vat_sum and dsum as NUMERIC; vat_rate has no case of its own and falls to the
	 * default.
	 */
	public static final class check_goods implements BaseColumns {
		public final static String _DATATABLE_NAME = "check_goods";
		public final static String uuid = "uuid";
		public final static String good = "good";
		public final static String name = "name";
		public final static String quantity = "quantity";
		public final static String price = "price";
		public final static String vat_rate = "vat_rate";
		public final static String vat_sum = "vat_sum";
		public final static String dsum = "dsum";
		public final static String country = "country";
		public final static String gtd = "gtd";
	}
    
	/**
	 * Both columns, contract and client, fall to the switch default and are INTEGER.
	 */
	public static final class contracts_agents implements BaseColumns {
		public final static String _DATATABLE_NAME = "contracts_agents";
		public final static String contract = "contract";
		public final static String client = "client";
	}
    
	/**
	 * Every column falls to the switch default, so contract, client, good and pricelist are
	 * INTEGER.
	 */
	public static final class contracts_goods implements BaseColumns {
		public final static String _DATATABLE_NAME = "contracts_goods";
		public final static String contract = "contract";
		public final static String client = "client";
		public final static String good = "good";
		public final static String pricelist = "pricelist";
	}
	
	/**
	 * Every column falls to the switch default, so firm, good and pricelist are INTEGER.
	 */
	public static final class firm_goods implements BaseColumns {
		public final static String _DATATABLE_NAME = "firm_goods";
		public final static String firm = "firm";
		public final static String good = "good";
		public final static String pricelist = "pricelist";
	}
	
	/**
	 * Both columns, agent and firm, fall to the switch default and are INTEGER.
	 */
	public static final class firms_orders implements BaseColumns {
		public final static String _DATATABLE_NAME = "firms_orders";
		public final static String agent = "agent";
		public final static String firm = "firm";
	}
	
	/**
	 * Yields good and pricelist as INTEGER and amount as NUMERIC.
	 */
	public static final class photo_tree implements BaseColumns {
		public final static String _DATATABLE_NAME = "photo_tree";
		public final static String good = "good";
		public final static String amount = "amount";
		public final static String pricelist = "pricelist";
	}
	
    /**
     * Besides extid, yields info, ddate, number and emailphone as TEXT, dsum as NUMERIC, and id,
     * client, firm and magazin as INTEGER.
     */
    public static final class sales implements BaseColumns {
		public final static String _DATATABLE_NAME = "sales";
		public final static String info = "info";
		public final static String dsum = "dsum";
		public final static String extid = "extid";
		public final static String ddate = "ddate";
		public final static String id = "id";
		public final static String number = "number";
		public final static String client = "client";
		public final static String firm = "firm";
		public final static String magazin = "magazin";
		public final static String emailphone = "emailphone";
	}
    
    /**
     * Besides extid, yields the same column types as check_goods for the shared names: good and
     * vat_rate INTEGER, name, country and gtd TEXT, and quantity, price, vat_sum and dsum NUMERIC.
     */
    public static final class sale_goods implements BaseColumns {
		public final static String _DATATABLE_NAME = "sale_goods";
		public final static String extid = "extid";
		public final static String good = "good";
		public final static String name = "name";
		public final static String quantity = "quantity";
		public final static String price = "price";
		public final static String vat_rate = "vat_rate";
		public final static String vat_sum = "vat_sum";
		public final static String dsum = "dsum";
		public final static String country = "country";
		public final static String gtd = "gtd";
	}
    
	/**
	 * Yields id and rrc as INTEGER and name, qname and tname as TEXT.
	 */
	public static final class mxs implements BaseColumns {
		public final static String _DATATABLE_NAME = "mxs";
		public final static String id = "id";
		public final static String name = "name";
		public final static String qname = "qname";
		public final static String tname = "tname";
		public final static String rrc = "rrc";
	}
    
	/**
	 * Every column falls to the switch default, so good, id and npp are INTEGER.
	 */
	public static final class mx_goods implements BaseColumns {
		public final static String _DATATABLE_NAME = "mx_goods";
		public final static String good = "good";
		public final static String id = "id";
		public final static String npp = "npp";
	}
    
	/**
	 * Yields name and info as TEXT, and id, type, photo, photo_size, red, green, blue and showsum
	 * as INTEGER by the switch default.
	 */
	public static final class totals implements BaseColumns {
		public final static String _DATATABLE_NAME = "totals";
		public final static String id = "id";
		public final static String name = "name";
		public final static String type = "type";
		public final static String info = "info";
		public final static String photo = "photo";
		public final static String photo_size = "photo_size";
		public final static String red = "red";
		public final static String green = "green";
		public final static String blue = "blue";
		public final static String showsum = "showsum";
	}
    
	/**
	 * Every column falls to the switch default, so good, id and type are INTEGER.
	 */
	public static final class total_goods implements BaseColumns {
		public final static String _DATATABLE_NAME = "total_goods";
		public final static String good = "good";
		public final static String id = "id";
		public final static String type = "type";
	}
    
	/**
	 * Every column falls to the switch default, so dtype, id, npp and color are INTEGER.
	 */
	public static final class mx_colors implements BaseColumns {
		public final static String _DATATABLE_NAME = "mx_colors";
		public final static String dtype = "dtype";
		public final static String id = "id";
		public final static String npp = "npp";
		public final static String color = "color";
	}
    
	/**
	 * Every column falls to the switch default, so id, client and magazin are INTEGER.
	 */
	public static final class mx_clients implements BaseColumns {
		public final static String _DATATABLE_NAME = "mx_clients";
		public final static String id = "id";
		public final static String client = "client";
		public final static String magazin = "magazin";
	}
    
	/**
	 * Yields id as INTEGER and name as TEXT.
	 */
	public static final class scos implements BaseColumns {
		public final static String _DATATABLE_NAME = "scos";
		public final static String id = "id";
		public final static String name = "name";
	}
    
	/**
	 * Every column falls to the switch default, so id, dtype, ntype and npp are INTEGER.
	 */
	public static final class sco_stages implements BaseColumns {
		public final static String _DATATABLE_NAME = "sco_stages";
		public final static String id = "id";
		public final static String dtype = "dtype";
		public final static String ntype = "ntype";
		public final static String npp = "npp";
	}
    
	/**
	 * Every column falls to the switch default, so id, client and magazin are INTEGER.
	 */
	public static final class sco_clients implements BaseColumns {
		public final static String _DATATABLE_NAME = "sco_clients";
		public final static String id = "id";
		public final static String client = "client";
		public final static String magazin = "magazin";
	}
    
	/**
	 * Besides extid, yields id, client, magazin and sent as INTEGER and name, ddate, info, user
	 * and number as TEXT.
	 */
	public static final class tasks implements BaseColumns {
		public final static String _DATATABLE_NAME = "tasks";
		public final static String id = "id";
		public final static String name = "name";
		public final static String ddate = "ddate";
		public final static String info = "info";
		public final static String user = "user";
		public final static String number = "number";
		public final static String client = "client";
		public final static String magazin = "magazin";
		public final static String extid = "extid";
		public final static String sent = "sent";
	}
    
	/**
	 * Yields id, atype and stype as INTEGER, name, date1 and date2 as TEXT, and amount as NUMERIC.
	 */
	public static final class sales_plans implements BaseColumns {
		public final static String _DATATABLE_NAME = "sales_plans";
		public final static String id = "id";
		public final static String name = "name";
		public final static String date1 = "date1";
		public final static String date2 = "date2";
		public final static String atype = "atype";
		public final static String amount = "amount";
		public final static String stype = "stype";
	}
    
	/**
	 * Both columns, id and good, fall to the switch default and are INTEGER.
	 */
	public static final class sales_plans_goods implements BaseColumns {
		public final static String _DATATABLE_NAME = "sales_plans_goods";
		public final static String id = "id";
		public final static String good = "good";
	}
    
	/**
	 * Yields name as TEXT and quantity as NUMERIC.
	 */
	public static final class measurement implements BaseColumns {
		public final static String _DATATABLE_NAME = "measurement";
		public final static String name = "name";
		public final static String quantity = "quantity";
	}
    
	/**
	 * Every column falls to the switch default, damount included, so all four are INTEGER.
	 */
	public static final class rets implements BaseColumns {
		public final static String _DATATABLE_NAME = "rets";
		public final static String magazin = "magazin";
		public final static String client = "client";
		public final static String good = "good";
		public final static String damount = "damount";
	}
	/**
	 * Both columns, client and template, fall to the switch default and are INTEGER.
	 */
	public static final class respondents implements BaseColumns {
		public final static String _DATATABLE_NAME = "respondents";
		public final static String client = "client";
		public final static String template = "template";
	}
    
	/**
	 * Every column falls to the switch default, so id, nrow, question and control are INTEGER.
	 */
	public static final class templates_questions implements BaseColumns {
		public final static String _DATATABLE_NAME = "templates_questions";
		public final static String id = "id";
		public final static String nrow = "nrow";
		public final static String question = "question";
		public final static String control = "control";
	}
	
	/**
	 * Yields id and good as INTEGER and name as TEXT.
	 */
	public static final class templates implements BaseColumns {
		public final static String _DATATABLE_NAME = "templates";
		public final static String id = "id";
		public final static String name = "name";
		public final static String good = "good";
	}
    
	/**
	 * Yields id and nrow as INTEGER and answer as TEXT.
	 */
	public static final class questions_answers implements BaseColumns {
		public final static String _DATATABLE_NAME = "questions_answers";
		public final static String id = "id";
		public final static String nrow = "nrow";
		public final static String answer = "answer";
	}
    
	/**
	 * Yields id and qtype as INTEGER and name as TEXT.
	 */
	public static final class questions implements BaseColumns {
		public final static String _DATATABLE_NAME = "questions";
		public final static String id = "id";
		public final static String name = "name";
		public final static String qtype = "qtype";
	}
    
	/**
	 * Yields answer as TEXT and id, question, qtype and sent as INTEGER.
	 */
	public static final class filledforms_answers implements BaseColumns {
		public final static String _DATATABLE_NAME = "filledforms_answers";
		public final static String id = "id";
		public final static String question = "question";
		public final static String answer = "answer";
		public final static String qtype = "qtype";
		public final static String sent = "sent";
	}
	
	/**
	 * Yields answer as TEXT and id, question and qtype as INTEGER.
	 */
	public static final class filledforms_questions implements BaseColumns {
		public final static String _DATATABLE_NAME = "filledforms_questions";
		public final static String id = "id";
		public final static String question = "question";
		public final static String answer = "answer";
		public final static String qtype = "qtype";
	}

	/**
	 * Besides extid, yields ddate, ddate2, info, number and name as TEXT. template, client,
	 * magazin, photopath, sent and id become INTEGER because photopath has no case in the switch.
	 */
	public static final class filledforms implements BaseColumns {
		public final static String _DATATABLE_NAME = "filledforms";
		public final static String extid = "extid";
		public final static String template = "template";
		public final static String client = "client";
		public final static String magazin = "magazin";
		public final static String ddate = "ddate";
		public final static String ddate2 = "ddate2";
		public final static String info = "info";
		public final static String photopath = "photopath";
		public final static String sent = "sent";
		public final static String id = "id";
		public final static String number = "number";
		public final static String name = "name";
	}
	
	/**
	 * Besides extid, yields number, ddate and info as TEXT and id, client, magazin, dtype, ntype
	 * and sent as INTEGER.
	 */
	public static final class rejects implements BaseColumns {
		public final static String _DATATABLE_NAME = "rejects";
		public final static String id = "id";
		public final static String extid = "extid";
		public final static String number = "number";
		public final static String ddate = "ddate";
		public final static String client = "client";
		public final static String magazin = "magazin";
		public final static String dtype = "dtype";
		public final static String info = "info";
		public final static String ntype = "ntype";
		public final static String sent = "sent";
	}
	
	/**
	 * Besides extid, yields number, ddate and info as TEXT and id, client, magazin, dtype and sent
	 * as INTEGER.
	 */
	public static final class visits implements BaseColumns {
		public final static String _DATATABLE_NAME = "visits";
		public final static String id = "id";
		public final static String extid = "extid";
		public final static String number = "number";
		public final static String ddate = "ddate";
		public final static String client = "client";
		public final static String magazin = "magazin";
		public final static String dtype = "dtype";
		public final static String info = "info";
		public final static String sent = "sent";
	}
	
	/**
	 * Yields saleid, ddate and number as TEXT, dsum and unpaid as NUMERIC, and firm, client and
	 * contract as INTEGER.
	 */
	public static final class unpaid_sales implements BaseColumns {
		public final static String _DATATABLE_NAME = "unpaid_sales";
		public final static String saleid = "saleid";
		public final static String firm = "firm";
		public final static String ddate = "ddate";
		public final static String number = "number";
		public final static String dsum = "dsum";
		public final static String unpaid = "unpaid";
		public final static String client = "client";
		public final static String contract = "contract";
	}
	
	/**
	 * Besides extid, yields name as TEXT.
	 */
	public static final class stocks implements BaseColumns {
		public final static String _DATATABLE_NAME = "stocks";
		public final static String extid = "extid";
		public final static String name = "name";
	}
	
	/**
	 * Besides extid, yields number and ddate as TEXT, dsum as NUMERIC, and firm, contract, client
	 * and pko as INTEGER.
	 */
	public static final class sales_return implements BaseColumns {
		public final static String _DATATABLE_NAME = "sales_return";
		public final static String extid = "extid";
		public final static String number = "number";
		public final static String ddate = "ddate";
		public final static String firm = "firm";
		public final static String contract = "contract";
		public final static String client = "client";
		public final static String dsum = "dsum";
		public final static String pko = "pko";
	}
	
	/**
	 * Yields client, magazin and route as INTEGER and orderfield as TEXT, so ordering by it
	 * compares text rather than numbers.
	 */
	public static final class routes_clients implements BaseColumns {
		public final static String _DATATABLE_NAME = "routes_clients";
		public final static String client = "client";
		public final static String magazin = "magazin";
		public final static String route = "route";
		public final static String orderfield = "orderfield";
	}
	
	/**
	 * Besides extid, yields name as TEXT and dayofweek as INTEGER.
	 */
	public static final class routes implements BaseColumns {
		public final static String _DATATABLE_NAME = "routes";
		public final static String name = "name";
		public final static String extid = "extid";
		public final static String dayofweek = "dayofweek";
	}
	/**
	 * Yields good, id, unit and dtype as INTEGER and multiplier, price, quantity and dsum as
	 * NUMERIC.
	 */
	public static final class retorders_goods implements BaseColumns {
		public final static String _DATATABLE_NAME = "retorders_goods";
		public final static String good = "good";
		public final static String id = "id";
		public final static String unit = "unit";
		public final static String multiplier = "multiplier";
		public final static String price = "price";
		public final static String quantity = "quantity";
		public final static String dtype = "dtype";
		public final static String dsum = "dsum";
	}
	/**
	 * Besides extid, yields number, ddate, info and deliverydate as TEXT and dsum as NUMERIC.
	 * sent, client, dtype, pricelist, firm, contract, stock, id and magazin become INTEGER.
	 */
	public static final class retorders implements BaseColumns {
		public final static String _DATATABLE_NAME = "retorders";
		public final static String sent = "sent";
		public final static String extid = "extid";
		public final static String number = "number";
		public final static String ddate = "ddate";
		public final static String dsum = "dsum";
		public final static String client = "client";
		public final static String dtype = "dtype";
		public final static String pricelist = "pricelist";
		public final static String firm = "firm";
		public final static String contract = "contract";
		public final static String stock = "stock";
		public final static String info = "info";
		public final static String id = "id";
		public final static String magazin = "magazin";
		public final static String deliverydate = "deliverydate";
	}
	/**
	 * Yields content and ddate as TEXT and sent as INTEGER.
	 */
	public static final class ret_log implements BaseColumns {
		public final static String _DATATABLE_NAME = "ret_log";
		public final static String content = "content";
		public final static String ddate = "ddate";
		public final static String sent = "sent";
	}
    
	/**
	 * Besides extid, yields name as TEXT.
	 */
	public static final class pricelists implements BaseColumns {
		public final static String _DATATABLE_NAME = "pricelists";
		public final static String extid = "extid";
		public final static String name = "name";
	}
    
	/**
	 * Yields ddate as TEXT, dsum as NUMERIC, and sent and id as INTEGER.
	 */
	public static final class rkos implements BaseColumns {
		public final static String _DATATABLE_NAME = "rkos";
		public final static String ddate = "ddate";
		public final static String dsum = "dsum";
		public final static String sent = "sent";
		public final static String id = "id";
	}
	
	/**
	 * Besides extid, yields number, ddate, saleid and info as TEXT and dsum and asum as NUMERIC.
	 * client, dtype, firm, magazin, contract, csum, id and sent become INTEGER, csum included
	 * since only asum has a NUMERIC case.
	 */
	public static final class pkos implements BaseColumns {
		public final static String _DATATABLE_NAME = "pkos";
		public final static String extid = "extid";
		public final static String number = "number";
		public final static String ddate = "ddate";
		public final static String dsum = "dsum";
		public final static String saleid = "saleid";
		public final static String client = "client";
		public final static String dtype = "dtype";
		public final static String info = "info";
		public final static String firm = "firm";
		public final static String magazin = "magazin";
		public final static String asum = "asum";
		public final static String contract = "contract";
		public final static String csum = "csum";
		public final static String id = "id";
		public final static String sent = "sent";
	}
	
	/**
	 * Yields quantity, dsum, profit, upcount, multiplier, price and discount as NUMERIC, info as
	 * TEXT, and id, good, project and unit as INTEGER.
	 */
	public static final class orders_goods implements BaseColumns {
		public final static String _DATATABLE_NAME = "orders_goods";
		public final static String quantity = "quantity";
		public final static String dsum = "dsum";
		public final static String info = "info";
		public final static String profit = "profit";
		public final static String upcount = "upcount";
		public final static String id = "id";
		public final static String good = "good";
		public final static String project = "project";
		public final static String unit = "unit";
		public final static String multiplier = "multiplier";
		public final static String price = "price";
		public final static String discount = "discount";
		
	}
    
	/**
	 * Besides extid, yields number, ddate, ddate2, info and deliverydate as TEXT and dsum,
	 * discount, psum and profit as NUMERIC. Every other column becomes INTEGER, including
	 * discount1 and discount2, because only the exact name discount is NUMERIC.
	 */
	public static final class orders implements BaseColumns {
		public final static String _DATATABLE_NAME = "orders";
		public final static String doc_status = "doc_status";
		public final static String dtype2 = "dtype2";
		public final static String id1 = "id1";
		public final static String extid = "extid";
		public final static String number = "number";
		public final static String ddate = "ddate";
		public final static String ddate2 = "ddate2";
		public final static String dsum = "dsum";
		public final static String dtype = "dtype";
		public final static String client = "client";
		public final static String contract = "contract";
		public final static String info = "info";
		public final static String discount1 = "discount1";
		public final static String discount2 = "discount2";
		public final static String discount = "discount";
		public final static String stock = "stock";
		public final static String firm = "firm";
		public final static String magazin = "magazin";
		public final static String id = "id";
		public final static String psum = "psum";
		public final static String profit = "profit";
		public final static String sent = "sent";
		public final static String dont_sent = "dont_sent";
		public final static String mx = "mx";
		public final static String deliverydate = "deliverydate";
		public final static String pricelist = "pricelist";
	}
	
	
	 
    /**
     * Yields docdate, docnumber, doctype, ddate, latitude, longitude and provider as TEXT and sent
     * as INTEGER.
     */
    public static final class locations implements BaseColumns {
		public final static String _DATATABLE_NAME = "locations";
		public final static String docdate = "docdate";
		public final static String docnumber = "docnumber";
		public final static String doctype = "doctype";
		public final static String ddate = "ddate";
		public final static String latitude = "latitude";
		public final static String longitude = "longitude";
		public final static String provider = "provider";
		public final static String sent = "sent";
	}
	
	/**
	 * Returns one statement per public member class, so the array length equals the number of such
	 * classes. Each statement stands alone, with IF NOT EXISTS and no REFERENCES clause, so they
	 * can run in any order and rerunning them on an existing database leaves its tables as they
	 * are.
	 */
	public static final String[] getdbCREATE_STRING(){
		Class c = mdbSet.class;
		// getClasses lists public member classes, inherited ones included; mdbSet only extends
		// Object, so here that means just the nested table classes.
		Class[] tables = c.getClasses();
		String[] dbcs = new String[tables.length];
		for(int i = 0; i < tables.length; i++)
			dbcs[i] = getCREATE_STRING(tables[i]);
		return dbcs;
	}
	
	// Builds the CREATE TABLE statement from the public fields of a table class
	private static final String getCREATE_STRING(Class c){
		// The class name, not the _DATATABLE_NAME value, names the table, so renaming a class
		// renames its table while an existing database keeps the old one.
		String table_name = c.getSimpleName();    
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE IF NOT EXISTS ").append(table_name).append(" (");
		// Every table gets this key under the BaseColumns name _id, which Android's CursorAdapter
		// requires. AUTOINCREMENT keeps SQLite from reusing the ids of deleted rows.
		sb.append(BaseColumns._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
		// getFields returns public fields including those inherited from BaseColumns, so _ID and
		// _COUNT show up here too. The Java API does not promise declaration order, so column
		// positions may differ from the field order and columns should be addressed by name.
		Field[] fields = c.getFields();
		for(Field f : fields){
			 String f_name = f.getName();
			 // The '_' test drops _DATATABLE_NAME and the inherited _ID and _COUNT, which keeps
			 // _id from being added a second time; fields whose names start with '$' are excluded
			 // as well.
			 if(f_name.charAt(0) != '_' &&
				f_name.charAt(0) != '$'){
				 // Excludes a serialVersionUID field if a table class ever declares one; none
				 // shown does.
				 if(!f_name.equals("serialVersionUID")){
		        // The column takes the field's name; its string value is never read, so a constant
		        // whose value differed from its name would not match the table.
		        sb.append(", ").append(f_name);
		        if(f_name.equals("extid"))
		        	if("/orders/pkos/visits/sales_return/".contains(c.getSimpleName()))
		        		sb.append(" TEXT");
		        	else
		        		sb.append(" INTEGER");
		        // The type is chosen by an exact, case-sensitive match on the whole name, so
		        // similar names fall through: debt is NUMERIC but debtlimit is INTEGER, and price
		        // is NUMERIC but base_price is INTEGER.
		        switch(f_name){
		        	case "answer":
		        	case "content":
		        	case "code":
		        	case "address":
		        	case "usestring":
		        	case "newip":
		        	case "unitname":
		        	case "orderfield":
		        	case "name":
		        	case "namelow":
		        	case "info":
		        	case "info2":
		        	case "ddate":
		        	case "ddate2":
		        	case "deliverydate":
		        	case "stockname":
		        	case "start":
		        	case "finish":
		        	case "tname":
		        	case "docdate":
		        	case "docnumber":
		        	case "doctype":
		        	case "provider":
		        	case "date1":
		        	case "date2":
		        	case "saleid":
		        	case "salename":
		        	case "user":
		        	case "qname":
		        	case "uuid":
		        	case "lastconnection":
		        	case "gtd":
		        	case "ptype":
		        	case "inn":
		        	case "number":
		        	case "latitude":
		        	case "longitude":
		        	case "vygoda":
		        	case "emailphone":
		        	case "country":
		        	case "torg12name":
		        		// Names such as ddate, number, uuid, latitude and longitude get TEXT, so
		        		// SQLite stores values given for them with text affinity and compares them
		        		// as text.
		        		sb.append(" TEXT");
		        		break;
		        	case "asum":
		        	case "debt":
		        	case "dlimit":
		        	case "dsum":
		        	case "dvalue":
		        	case "multiplier":
		        	case "quantity":
		        	case "price":
		        	case "price2":
		        	case "price3":
		        	case "profit":
		        	case "psum":
		        	case "upcount":
		        	case "unpaid":
		        	case "wt":
		        	case "pcent":
		        	case "amount":
		        	case "facing":
		        	case "discount":
		        	case "vat_sum":
		        		// NUMERIC affinity lets SQLite keep whole values as integers and
		        		// fractional ones as reals; a quantity of 2 is stored as an integer and
		        		// 2.5 as a real.
		        		sb.append(" NUMERIC");
		        		break;
		       		default://priznaki, int
		       			// Every other name, for example sent, isgroup, client and good, gets
		       			// INTEGER, and any new field name not listed above lands here.
		       			sb.append(" INTEGER");
		        		break;
		        }
				 }
			 }
		}
		// Closes the column list; a class with no qualifying fields still produces a valid table
		// holding only _id.
		return sb.append(")").toString();
	}

}
