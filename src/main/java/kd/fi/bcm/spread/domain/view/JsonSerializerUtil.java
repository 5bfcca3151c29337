/*
 * Turns a report model into ordered JSON text and builds a new model back from that text,
 * optionally after unpacking a gzipped Base64 form. toJson walks the book's sheets and their
 * cells, then the three filter domains, then the data areas, each through a private writer.
 * toSpreadManager reads the same keys through the matching private readers into a fresh
 * SpreadManager. Both sides share dimJson/readDim and memberJson/readMember for every dimension
 * and member, so a null member or dimension is written as null and read back as null. Readers
 * treat any missing array as empty.
 */
package kd.fi.bcm.spread.domain.view;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.DimDomain;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * Writes a report model ({@link SpreadManager}) to JSON and reads it back. The JSON holds the
 * sheets with their cells, the filter domains and the data areas:
 * <pre>
 * {"sheets": [{"name", "userObject", "cells": [{"r", "c", "v", "f", "id", "md", "members", "uo"}]}],
 *  "filter": {"filterDomain": [dim], "pageDomain": [dim], "viewPointDomain": [dim]},
 *  "areas": [{"areaRange", "originalAreaRange", "startPosition", "autoConvent", "extendInfo",
 *             "basePoints": [{"dynaRange", "originalDynaRange", "directHoriz", "autoConvent",
 *                             "lines": [{"dimension", "floated", "offset", "ishide", "numberfrom",
 *                                        "memberAddOf", "scopes": [{"member", "rangeId", "custom"}]}]}]}]}
 * </pre>
 * where a dim is {"number", "name", "entity", "members": [member]} and a member
 * {"id", "number", "name", "oriNumber", "parSon", "dimension"}.
 */
public class JsonSerializerUtil {

    /**
     * Marker prefix of compressed text; everything after it is the Base64 payload.
     */
    private static final String BASE64 = "base64";

    /**
     * The JSON text, unpacked when it is "base64" followed by the Base64 of gzipped text; any
     * other text is returned as it is.
     */
    public static String uncompress(String json) {
        // Null and plain JSON pass through unchanged, so toSpreadManager can call this on any
        // input.
        if (json == null || !json.startsWith(BASE64)) {
            return json;
        }
        // Drops the prefix and decodes the rest; malformed Base64 fails here with the decoder's
        // IllegalArgumentException before any stream is opened.
        byte[] zipped = Base64.getDecoder().decode(json.substring(BASE64.length()));
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(zipped));
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[8192];
            int n;
            // Copies the gunzipped bytes in 8 KB chunks until read reports the end of the stream.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            // The payload is decoded as UTF-8 only after all bytes are gathered, so a multi-byte
            // character split across two chunks stays intact.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Corrupt gzip data surfaces as an unchecked exception, so callers need no throws
            // clause.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Writes the model with the keys in the order sheets, filter, areas; new JSONObject(true)
     * keeps insertion order, so the same model always gives the same text.
     */
    public static String toJson(SpreadManager sm) {
        JSONObject root = new JSONObject(true);
        JSONArray sheets = new JSONArray();
        for (Sheet sheet : sm.getBook().getSheets()) {
            JSONObject js = new JSONObject(true);
            js.put("name", sheet.getSheetName());
            // The sheet's user objects are copied into an ordered map so their keys keep the order
            // they were put in.
            js.put("userObject", new JSONObject(new java.util.LinkedHashMap<>(sheet.getUserObject())));
            JSONArray cells = new JSONArray();
            // Only existing cells are written, row by row; null slots of the table leave no trace
            // and reappear as gaps when putCell rebuilds the table on reading.
            sheet.iteratorCells(c -> cells.add(cellJson(c)));
            js.put("cells", cells);
            sheets.add(js);
        }
        root.put("sheets", sheets);
        FilterView filter = sm.getFilter();
        // A null filter writes no filter key, which toSpreadManager reads back as a null filter.
        if (filter != null) {
            JSONObject jf = new JSONObject(true);
            jf.put("filterDomain", domainJson(filter.getFilterDomain()));
            jf.put("pageDomain", domainJson(filter.getPageDomain()));
            jf.put("viewPointDomain", domainJson(filter.getViewPointDomain()));
            root.put("filter", jf);
        }
        JSONArray areas = new JSONArray();
        for (PositionInfo p : sm.getAreaManager().getPostionInfoSet()) {
            areas.add(areaJson(p));
        }
        root.put("areas", areas);
        return root.toJSONString();
    }

    /**
     * Reads a report model written by {@link #toJson}; the text may be compressed as
     * {@link #uncompress} reads it.
     */
    public static SpreadManager toSpreadManager(String json) {
        // Decompresses first when needed; parse errors from fastjson are not caught here.
        JSONObject root = JSON.parseObject(uncompress(json));
        SpreadManager sm = new SpreadManager();
        JSONArray sheets = root.getJSONArray("sheets");
        if (sheets != null) {
            for (int i = 0; i < sheets.size(); i++) {
                JSONObject js = sheets.getJSONObject(i);
                // Each sheet is filled before it is added to the book, and cells are placed by
                // their own row and column, so their order in the array does not matter.
                Sheet sheet = new Sheet(js.getString("name"));
                JSONObject uo = js.getJSONObject("userObject");
                if (uo != null) {
                    uo.forEach(sheet::putUserObject);
                }
                JSONArray cells = js.getJSONArray("cells");
                if (cells != null) {
                    for (int k = 0; k < cells.size(); k++) {
                        sheet.putCell(readCell(cells.getJSONObject(k)));
                    }
                }
                sm.getBook().addSheet(sheet);
            }
        }
        JSONObject jf = root.getJSONObject("filter");
        // A fresh SpreadManager already holds an empty FilterView; it is replaced by null only
        // when the text had no filter, otherwise the three domains are appended to it.
        if (jf == null) {
            sm.setFilter(null);
        } else {
            readDomain(jf.getJSONArray("filterDomain"), sm.getFilter().getFilterDomain());
            readDomain(jf.getJSONArray("pageDomain"), sm.getFilter().getPageDomain());
            readDomain(jf.getJSONArray("viewPointDomain"), sm.getFilter().getViewPointDomain());
        }
        JSONArray areas = root.getJSONArray("areas");
        if (areas != null) {
            for (int i = 0; i < areas.size(); i++) {
                // Areas are added to the area manager's collection in array order.
                sm.getAreaManager().getPostionInfoSet().add(readArea(areas.getJSONObject(i)));
            }
        }
        return sm;
    }

    /**
     * Writes a cell's position, value, formula, id, data-domain flag and user objects, plus its
     * members, if any, as a separate array.
     */
    private static JSONObject cellJson(Cell c) {
        JSONObject jc = new JSONObject(true);
        jc.put("r", c.getRow());
        jc.put("c", c.getCol());
        jc.put("v", c.getValue());
        jc.put("f", c.getFormula());
        jc.put("id", c.getCellId());
        jc.put("md", c.isMdDataDomain());
        JSONObject uo = new JSONObject(true);
        for (Map.Entry<String, Object> e : c.getUserObject().entrySet()) {
            // The entry under Cell.KEY_DIM_FLAG stays out of uo; the members from
            // getMemberFromUserObject are written under members instead.
            if (!Cell.KEY_DIM_FLAG.equals(e.getKey())) {
                uo.put(e.getKey(), e.getValue());
            }
        }
        jc.put("uo", uo);
        // A cell without members gets no members key, and readCell then leaves its members unset.
        if (c.getMemberFromUserObject() != null) {
            JSONArray members = new JSONArray();
            c.getMemberFromUserObject().forEach(m -> members.add(memberJson(m)));
            jc.put("members", members);
        }
        return jc;
    }

    private static Cell readCell(JSONObject jc) {
        Cell c = new Cell(jc.getIntValue("r"), jc.getIntValue("c"));
        c.setValue(jc.get("v"));
        c.setFormula(jc.getString("f"));
        // A cell written without an id gets -1, the same floor getMaxCellId starts from.
        c.setCellId(jc.containsKey("id") ? jc.getIntValue("id") : -1);
        c.setMdDataDomain(jc.getBooleanValue("md"));
        JSONObject uo = jc.getJSONObject("uo");
        if (uo != null) {
            // a member id is a long, though the JSON reads a small one as an int
            uo.forEach((k, v) -> c.setUserObject(k, ("id".equals(k) || "membid".equals(k)) && v instanceof Integer ? Long.valueOf((Integer) v) : v));
        }
        JSONArray members = jc.getJSONArray("members");
        if (members != null) {
            List<DimMember> list = new ArrayList<>(members.size());
            for (int i = 0; i < members.size(); i++) {
                list.add(readMember(members.getJSONObject(i)));
            }
            // Members are restored through setMemberToUserObject, the counterpart of the getter
            // cellJson uses; a null entry in the array stays null.
            c.setMemberToUserObject(list);
        }
        return c;
    }

    /**
     * A null domain writes an empty array; each dimension carries its own member list.
     */
    private static JSONArray domainJson(DimDomain domain) {
        JSONArray arr = new JSONArray();
        if (domain != null) {
            for (IDimension d : domain.getDimensions()) {
                JSONObject jd = dimJson(d);
                JSONArray members = new JSONArray();
                d.getMembers().forEach(m -> members.add(memberJson(m)));
                jd.put("members", members);
                arr.add(jd);
            }
        }
        return arr;
    }

    /**
     * Appends the dimensions in arr to the domain without clearing it, so reading twice into the
     * same domain duplicates them.
     */
    private static void readDomain(JSONArray arr, DimDomain domain) {
        if (arr == null) {
            return;
        }
        for (int i = 0; i < arr.size(); i++) {
            JSONObject jd = arr.getJSONObject(i);
            Dimension d = readDim(jd);
            JSONArray members = jd.getJSONArray("members");
            if (members != null) {
                for (int k = 0; k < members.size(); k++) {
                    DimMember m = readMember(members.getJSONObject(k));
                    // Every member is tied to the one Dimension object read for its list,
                    // replacing the dimension readMember built from the member's own nested copy.
                    m.setDimension(d);
                    d.getMembers().add(m);
                }
            }
            domain.getDimensions().add(d);
        }
    }

    private static JSONObject dimJson(IDimension d) {
        JSONObject jd = new JSONObject(true);
        jd.put("number", d.getNumber());
        jd.put("name", d.getName());
        // The uq code is stored under entity and passed back by readDim as the third constructor
        // argument.
        jd.put("entity", d.getUqCode());
        return jd;
    }

    private static Dimension readDim(JSONObject jd) {
        // A missing dimension object reads as null, so members and lines written without one keep
        // a null dimension.
        return jd == null ? null : new Dimension(jd.getString("name"), jd.getString("number"), jd.getString("entity"));
    }

    /**
     * Writes null for a null member, so optional slots such as memberAddOf round-trip as null.
     */
    private static JSONObject memberJson(IDimMember m) {
        if (m == null) {
            return null;
        }
        JSONObject jm = new JSONObject(true);
        jm.put("id", m.getId());
        jm.put("number", m.getNumber());
        jm.put("name", m.getName());
        jm.put("parSon", m.getPar_SonNum());
        // Short and original numbers exist only on DimMember; other IDimMember types write
        // neither, and readMember then passes a null short number and keeps the constructor's
        // original number.
        if (m instanceof DimMember) {
            jm.put("short", ((DimMember) m).getShortNumber());
            jm.put("oriNumber", ((DimMember) m).getOriNumber());
        }
        if (m.getDimension() != null) {
            jm.put("dimension", dimJson(m.getDimension()));
        }
        return jm;
    }

    private static DimMember readMember(JSONObject jm) {
        if (jm == null) {
            return null;
        }
        DimMember m = new DimMember(jm.getString("name"), jm.getString("number"), jm.getString("short"),
                readDim(jm.getJSONObject("dimension")));
        // fastjson's getLongValue gives 0 when id is absent.
        m.setId(jm.getLongValue("id"));
        // The original number is set only when the text has one, otherwise the value from the
        // constructor stands.
        if (jm.containsKey("oriNumber")) {
            m.setOriNumber(jm.getString("oriNumber"));
        }
        m.setPar_SonNum(jm.getString("parSon"));
        return m;
    }

    private static JSONObject areaJson(PositionInfo p) {
        JSONObject ja = new JSONObject(true);
        ja.put("areaRange", p.getAreaRange());
        ja.put("originalAreaRange", p.getOriginalAreaRange());
        ja.put("startPosition", p.getStartPosition());
        // The convert mode is stored as its index, or null; readArea maps it back with getByIndex.
        ja.put("autoConvent", p.getMyCompanyAutoConvent() == null ? null : p.getMyCompanyAutoConvent().getIndex());
        ExtendInfo ext = p.getExtendInfo();
        if (ext != null) {
            JSONObject je = new JSONObject(true);
            je.put("extModelNumber", ext.getExtModelNumber());
            je.put("extGroup", ext.getExtGroup());
            je.put("cols", ext.getCols());
            je.put("floatDimNums", ext.getFloatDimNums());
            ja.put("extendInfo", je);
        }
        JSONArray bps = new JSONArray();
        // Base points, then their lines and scopes, are written in list order, nested as the class
        // comment shows.
        for (BasePointInfo b : p.getBasePoints()) {
            JSONObject jb = new JSONObject(true);
            jb.put("dynaRange", b.getDynaRange());
            jb.put("originalDynaRange", b.getOriginalDynaRange());
            jb.put("directHoriz", b.isDirectHoriz());
            jb.put("autoConvent", b.getMyCompanyAutoConvent(null) == null ? null : b.getMyCompanyAutoConvent(null).getIndex());
            JSONArray lines = new JSONArray();
            for (BasePointInnerLineInfo l : b.getBasePointInnerLineInfo()) {
                JSONObject jl = new JSONObject(true);
                jl.put("dimension", l.getDimension() == null ? null : dimJson(l.getDimension()));
                jl.put("floated", l.isFloated());
                jl.put("offset", l.getOffset());
                jl.put("ishide", l.isIshide());
                jl.put("numberfrom", l.getNumberfrom());
                jl.put("memberAddOf", memberJson(l.getMemberAddOf()));
                JSONArray scopes = new JSONArray();
                for (DynaMembScopeInfo s : l.getDynaMembScopes()) {
                    JSONObject js = new JSONObject(true);
                    js.put("member", memberJson(s.getMember()));
                    js.put("rangeId", s.getRangeId());
                    js.put("custom", s.isCustom());
                    scopes.add(js);
                }
                jl.put("scopes", scopes);
                lines.add(jl);
            }
            jb.put("lines", lines);
            bps.add(jb);
        }
        ja.put("basePoints", bps);
        return ja;
    }

    private static PositionInfo readArea(JSONObject ja) {
        // The constructor copies areaRange into originalAreaRange, so the original range is
        // overwritten only when the text has its own.
        PositionInfo p = new PositionInfo(ja.getString("areaRange"), ja.getString("startPosition"));
        if (ja.containsKey("originalAreaRange")) {
            p.setOriginalAreaRange(ja.getString("originalAreaRange"));
        }
        // Without an autoConvent value the area keeps its default NO; an unknown index also maps
        // to NO.
        if (ja.get("autoConvent") != null) {
            p.setMyCompanyAutoConvent(PositionInfo.MyCompanyAutoConvent.getByIndex(ja.getIntValue("autoConvent")));
        }
        JSONObject je = ja.getJSONObject("extendInfo");
        if (je != null) {
            ExtendInfo ext = new ExtendInfo(je.getString("extModelNumber"), je.getString("extGroup"));
            // Columns and float dimension numbers are appended to the lists the new ExtendInfo
            // already holds.
            if (je.getJSONArray("cols") != null) {
                ext.getCols().addAll(je.getJSONArray("cols").toJavaList(String.class));
            }
            if (je.getJSONArray("floatDimNums") != null) {
                ext.getFloatDimNums().addAll(je.getJSONArray("floatDimNums").toJavaList(String.class));
            }
            p.setExtendInfo(ext);
        }
        JSONArray bps = ja.getJSONArray("basePoints");
        // A missing basePoints, lines or scopes array counts as empty through the null checks in
        // the loop conditions.
        for (int i = 0; bps != null && i < bps.size(); i++) {
            JSONObject jb = bps.getJSONObject(i);
            BasePointInfo b = new BasePointInfo(jb.getString("dynaRange"), jb.getBooleanValue("directHoriz"));
            if (jb.containsKey("originalDynaRange")) {
                b.setOriginalDynaRange(jb.getString("originalDynaRange"));
            }
            if (jb.get("autoConvent") != null) {
                b.setMyCompanyAutoConvent(PositionInfo.MyCompanyAutoConvent.getByIndex(jb.getIntValue("autoConvent")));
            }
            JSONArray lines = jb.getJSONArray("lines");
            for (int k = 0; lines != null && k < lines.size(); k++) {
                JSONObject jl = lines.getJSONObject(k);
                // A line's dimension is rebuilt from its own written copy, apart from the
                // Dimension objects of the filter domains.
                BasePointInnerLineInfo l = new BasePointInnerLineInfo(readDim(jl.getJSONObject("dimension")),
                        jl.getBooleanValue("floated"), jl.getIntValue("offset"));
                l.setIshide(jl.getBooleanValue("ishide"));
                l.setNumberfrom(jl.getString("numberfrom"));
                l.setMemberAddOf(readMember(jl.getJSONObject("memberAddOf")));
                JSONArray scopes = jl.getJSONArray("scopes");
                for (int s = 0; scopes != null && s < scopes.size(); s++) {
                    JSONObject js = scopes.getJSONObject(s);
                    // Scopes keep their array order; a null member object yields a scope with a
                    // null member.
                    l.getDynaMembScopes().add(new DynaMembScopeInfo(readMember(js.getJSONObject("member")),
                            js.getIntValue("rangeId"), js.getBooleanValue("custom")));
                }
                b.getBasePointInnerLineInfo().add(l);
            }
            p.getBasePoints().add(b);
        }
        return p;
    }
}
