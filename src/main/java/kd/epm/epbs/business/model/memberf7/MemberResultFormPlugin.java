/*
 * Receives the result of a member selection dialog, turns the raw return data into member range
 * objects and hands them on to a callback plugin chosen at run time. The page cache supplies three
 * inputs: the callback class name joined to an app number by "&", an optional range class name,
 * and an isMultiSelect flag. The app number picks one of three parsers. Each parser builds
 * instances of the range class by reflection and fills id, name, number, type and scope from its
 * own input shape. A fresh ClosedCallBackEvent carrying the converted result is then passed to the
 * reflected plugin, which shares this view.
 */
package kd.epm.epbs.business.model.memberf7;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.ReflectUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.sdk.epm.epbs.f7.member.IMemberRange;
import kd.sdk.epm.epbs.f7.member.MemberRange;

/**
 * Acts as a relay: it is the close callback of the member dialog and forwards the converted result
 * to the plugin named in the page cache.
 */
public class MemberResultFormPlugin extends AbstractFormPlugin {

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        //回调handle
        String cacheValue = this.getView().getPageCache().get(EpbsSdkF7ServiceImpl.BASE_CALLBACK_CLASSNAME_KEY);
        // The cached value has the form className&appNum; for example "a.b.Plugin&xyz" gives
        // className "a.b.Plugin" and appNum "xyz".
        String[] parts = cacheValue.split("&");
        String className = parts[0];
        String appNum = parts[1];
        //结果转换class
        String rangeClassName = getView().getPageCache().get(EpbsSdkF7ServiceImpl.BASE_CALLBACKENTITY_KEY);
        // Without a configured range class, results are built as MemberRange instances.
        if(StringUtils.isEmpty(rangeClassName)){
            rangeClassName = MemberRange.class.getName();
        }
        //f7值
        Object returnData = closedCallBackEvent.getReturnData();
        // res stays null when the dialog returns nothing or the app number matches none of the
        // three app checks, and the callback still runs with that null.
        Object res = null;
        if(returnData != null){
            if(AppTypeEnum.isEbApp(appNum)){
                res = parseEbRange(returnData, rangeClassName);
            }else if (AppTypeEnum.isCMApp(appNum)){
                res = parseCmRange(returnData, rangeClassName);
            }else if(AppTypeEnum.EMR.getAppNum().equals(appNum)){
                res = parseEmrRange(returnData, rangeClassName);
            }
        }

        // In single-select mode a non-empty list is reduced to its first element, so the callback
        // gets one range object instead of a list. An empty list passes through unchanged, and any
        // cache value other than exactly "true" counts as single-select.
        if(!"true".equals(getView().getPageCache().get("isMultiSelect")) && res instanceof List && ((List)res).size() > 0) {
            res = ((List)res).get(0);
        }

        // A new target plugin is created for each callback and bound to this view so it acts on
        // the same page.
        AbstractFormPlugin plugin = ReflectUtils.newInstance(className);
        plugin.setView(this.getView());
        // The new event keeps the source and action id of the original, so the target can branch
        // on the action id as if it had opened the dialog itself, but it carries the converted
        // result.
        ClosedCallBackEvent callBackEvent = new ClosedCallBackEvent(closedCallBackEvent.getSource(),closedCallBackEvent.getActionId(),res);
        callBackEvent.setView(closedCallBackEvent.getView());
        plugin.closedCallBack(callBackEvent);
    }

    /**
     * emr 多选结果转Range
     */
    protected Object parseEmrRange(Object allRangeVal, String clazzName) {
        List<IMemberRange> rangeList = new ArrayList<>(16);
        // Only a JSON array string is handled, and each element must be a JSON object with id,
        // name, type, number and scope keys; any other input type yields an empty list. A missing
        // type or scope becomes 0 through getIntValue.
        if(allRangeVal instanceof String){
            JSONArray rows = JSONObject.parseArray((String)allRangeVal);
            rows.forEach(obj -> {
                JSONObject row = (JSONObject)obj;
                IMemberRange range = ReflectUtils.newInstance(clazzName);
                range.setMemberId(row.getLong("id"));
                range.setMemberName(row.getString("name"));
                range.setType(row.getIntValue("type"));
                range.setMemberNumber(row.getString("number"));
                range.setScope(row.getIntValue("scope"));
                rangeList.add(range);

            });
        }

        return rangeList;

    }

    /**
     * cm 多选结果转Range
     */
    protected Object parseCmRange(Object allRangeVal, String clazzName) {
        List<IMemberRange> rangeList = new ArrayList<>(16);
        // A collection of rows is read from the mnum1, mname1, mid1 and filltypevalue1 fields;
        // elements that are not DynamicObject are skipped.
        if(allRangeVal instanceof Iterable){
            Iterable allDyRanges = (Iterable) allRangeVal;
            allDyRanges.forEach(rangeVal -> {
                IMemberRange range = ReflectUtils.newInstance(clazzName);
                if(rangeVal instanceof DynamicObject){
                    DynamicObject memberObj = (DynamicObject)rangeVal;
                    String number = memberObj.getString("mnum1");
                    range.setMemberName(memberObj.getString("mname1"));
                    range.setMemberNumber(number);
                    range.setMemberId(memberObj.getLong("mid1"));
                    range.setScope(memberObj.getInt("filltypevalue1"));
                    // Type is 1 when the number has no colon and 2 otherwise, which includes a
                    // null number; for example "A01" gives 1 and "A01:B" gives 2.
                    range.setType(number!= null && !number.contains(":")?1:2);
                    rangeList.add(range);
                }
            });
        }else if(allRangeVal instanceof DynamicObject){
            IMemberRange range = ReflectUtils.newInstance(clazzName);
            DynamicObject memberObj = (DynamicObject)allRangeVal;
            // A single object is read by entity type name: a type ending in membertree carries the
            // member id in id, and other types carry it in memberid. Type and scope are left at
            // the range class defaults.
            String formId = memberObj.getDataEntityType().getName();
            if(StringUtils.isNotEmpty(formId) && formId.endsWith("membertree")){
                range.setMemberId(memberObj.getLong("id"));
            }else {
                range.setMemberId(memberObj.getLong("memberid"));
            }
            range.setMemberName(memberObj.getString("name"));
            range.setMemberNumber(memberObj.getString("number"));
            rangeList.add(range);
        }

        return rangeList;

    }

    /**
     * eb 多选结果转Range
     */
    protected Object parseEbRange(Object allRangeVal, String clazzName) {
        List<IMemberRange> rangeList = new ArrayList<>(16);
        if(allRangeVal instanceof Iterable){
            Iterable allDyRanges = (Iterable) allRangeVal;
            allDyRanges.forEach(rangeVal -> {
                IMemberRange range = ReflectUtils.newInstance(clazzName);
                // Only ListSelectedRow elements are converted, and the primary key is cast to
                // Long.
                if(rangeVal instanceof ListSelectedRow){
                    ListSelectedRow member = (ListSelectedRow)rangeVal;
                    Map<String, Object> rowData = member.getDataMap();
                    Long memberId = (Long)member.getPrimaryKeyValue();
                    // Scope 10 and member type 1 apply when the row carries no data map.
                    int scope = 10;

                    String memberName =  member.getName();
                    String memberNumber = member.getNumber();
                    boolean isMember = true;
                    if(rowData!=null) {
                        // With a data map, type "1" marks a member (type 1) and any other value a
                        // non-member (type 2); scope is parsed from a numeric string, so "20"
                        // gives 20.
                        isMember = "1".equals(rowData.get("type"));
                        scope = Integer.parseInt((String)rowData.get("scope"));

                    }
                    range.setMemberId(memberId);
                    range.setMemberName(memberName);
                    range.setMemberNumber(memberNumber);
                    range.setType(isMember?1:2);
                    range.setScope(scope);
                    rangeList.add(range);
                }
            });
        }

        return rangeList;

    }

}
