/*
 * Carries the parameters for one rule run: dimension members keyed by dimension number,
 * consolidation members, the event and log type, the trigger id and the task id. The add methods
 * copy values in from other parameter objects, overwriting what is already there. toMap flattens
 * the JsonProperty-annotated fields into a map keyed by each annotation's name, for callers that
 * need the parameters as plain key-value pairs.
 */
package kd.epm.epbs.business.rules.core;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.epm.epbs.common.enums.EventTypeEnum;
import kd.epm.epbs.common.enums.RuleLogTypeEnum;
import kd.epm.epbs.common.util.Pair;

public class BizRuleExecParam implements Serializable {

   private static final long serialVersionUID = -3153509638031037391L;

   /**
    * 公共维度执行参数
    */
   @JsonProperty("bizRuleExecCommonParam")
   private final BizRuleExecCommonParam commonParam = new BizRuleExecCommonParam();

   /**
    * 合并公共执行参数
    */
   @JsonProperty("bizRuleExecMergeCommonParam")
   private final BizRuleMergeCommonParam mergeCommonParam = new BizRuleMergeCommonParam();

   /**
    * 事件类型
    */
   @JsonProperty("ruleEventType")
   private EventTypeEnum eventType;

   @JsonProperty("ruleLogType")
   private RuleLogTypeEnum ruleLogType;

   @JsonProperty("ruleLogTriggerId")
   private Long triggerId;

   @JsonProperty("doNotSort")
   private boolean notSort;

   @JsonProperty("execTaskId")
   private String execTaskId;

   @JsonProperty("paramSize")
   private int paramSize = 0;

   public BizRuleExecParam() {
      //do nothing
   }

   public BizRuleExecCommonParam getCommonParam() {
      return this.commonParam;
   }

   public BizRuleMergeCommonParam getMergeCommonParam() {
      return this.mergeCommonParam;
   }



   /**
    * Adds or replaces the member for dimNum and returns the common parameter object so calls can
    * be chained.
    */
   public BizRuleExecCommonParam addCommonParamPair(String dimNum, Long id, String number) {
      return this.commonParam.addCommonParamPair(dimNum, id, number);
   }


   public void addCommonParamPair(BizRuleExecCommonParam param) {

      if (Objects.isNull(param)) {
         return;
      }
      // Copies every entry; a dimension already present is overwritten by the incoming id and
      // number.
      param.getParams().forEach((k, v) -> this.commonParam.addCommonParamPair(k, v.p1, v.p2));
   }


   public void addMergeCommonParamPair(BizRuleMergeCommonParam param) {

      if (Objects.isNull(param)) {
         return;
      }
      // Copies all seven values, so every part of the current merge parameters is replaced,
      // including with the incoming zero defaults.
      this.mergeCommonParam.addConsolidationEntity(param.getConsolidationEntity().p1, param.getConsolidationEntity().p2);
      this.mergeCommonParam.addPeriod(param.getPeriod().p1, param.getPeriod().p2);
      this.mergeCommonParam.addScenario(param.getScenario().p1, param.getScenario().p2);
      this.mergeCommonParam.addYear(param.getYear().p1, param.getYear().p2);
      this.mergeCommonParam.addProcess(param.getProcess().p1, param.getProcess().p2);
      this.mergeCommonParam.setFromEntity(param.getFromEntity());
      this.mergeCommonParam.setRoute(param.getRoute());
   }

   public EventTypeEnum getEventType() {
      return eventType;
   }

   public void setEventType(EventTypeEnum eventType) {
      this.eventType = eventType;
   }

   public RuleLogTypeEnum getRuleLogType() {
      return ruleLogType;
   }

   public void setRuleLogType(RuleLogTypeEnum ruleLogType) {
      this.ruleLogType = ruleLogType;
   }

   public Long getTriggerId() {
      return triggerId;
   }

   public void setTriggerId(Long triggerId) {
      this.triggerId = triggerId;
   }

   public boolean isNotSort() {
      return notSort;
   }

   public void setNotSort(boolean notSort) {
      this.notSort = notSort;
   }

   public String getExecTaskId() {
      return execTaskId;
   }

   public void setExecTaskId(String execTaskId) {
      this.execTaskId = execTaskId;
   }

   public Integer getParamSize() {
      return paramSize;
   }

   /**
    * The int field unboxes the argument, so passing null throws NullPointerException.
    */
   public void setParamSize(Integer paramSize) {
      this.paramSize = paramSize;
   }

   public static class BizRuleExecCommonParam implements Serializable {


      private static final long serialVersionUID = 7442241334059485170L;

      /**
       * Maps a dimension number to a pair of member id and member number.
       */
      private final Map<String, Pair<Long, String>> params = new HashMap<>();

      public BizRuleExecCommonParam() {
         //do nothing
      }


      public BizRuleExecCommonParam addCommonParamPair(String dimNum, Long id, String number) {

         // Both values must be non-null or NullPointerException is thrown before the map is
         // changed; dimNum itself may be null, as HashMap allows one null key.
         Objects.requireNonNull(id, "id request non-null");
         Objects.requireNonNull(number, "number request non-null");

         this.params.put(dimNum, Pair.onePair(id, number));
         return this;
      }

      public Map<String, Pair<Long, String>> getParams() {
         return this.params;
      }

      public Pair<Long, String> getDimMemberPair(String dimNum) {
         // Returns null when no member has been added for the dimension.
         return this.params.get(dimNum);
      }

      public boolean isEmpty() {
         return this.params.isEmpty();
      }
   }

   public static class BizRuleMergeCommonParam implements Serializable {

      private static final long serialVersionUID = 5702318621655882184L;

      private String fromEntity = "";
      /**
       * Every pair starts as a zero id pair, or a zero id and empty string for process, so getters
       * never return null unless a caller stores null.
       */
      private Pair<Long, Long> consolidationEntity = Pair.onePair(0L, 0L);
      private Pair<Long, String> process = Pair.onePair(0L, "");//合并流程
      private Pair<Long, Long> year = Pair.onePair(0L, 0L);
      private Pair<Long, Long> period = Pair.onePair(0L, 0L);
      private Pair<Long, Long> scenario = Pair.onePair(0L, 0L);

      private String route = "";

      public BizRuleMergeCommonParam() {
         //do nothing
      }

      /**
       * Each add method replaces the whole pair rather than merging into it.
       */
      public void addConsolidationEntity(Long entityDimId, Long entityMemberId) {
         this.consolidationEntity = Pair.onePair(entityDimId, entityMemberId);
      }

      public void addProcess(Long processDimId, String processMemberId) {
         this.process = Pair.onePair(processDimId, processMemberId);
      }

      public void addYear(Long yearDimId, Long yearMemberId) {
         this.year = Pair.onePair(yearDimId, yearMemberId);
      }

      public void addPeriod(Long periodDimId, Long periodMemberId) {
         this.period = Pair.onePair(periodDimId, periodMemberId);
      }

      public void addScenario(Long scenarioDimId, Long scenarioMemberId) {
         this.scenario = Pair.onePair(scenarioDimId, scenarioMemberId);
      }

      public Pair<Long, Long> getConsolidationEntity() {
         return consolidationEntity;
      }

      public Pair<Long, String> getProcess() {
         return process;
      }

      public Pair<Long, Long> getYear() {
         return year;
      }

      public Pair<Long, Long> getPeriod() {
         return period;
      }

      public Pair<Long, Long> getScenario() {
         return scenario;
      }

      public String getFromEntity() {
         return fromEntity;
      }

      public void setFromEntity(String fromEntity) {
         this.fromEntity = fromEntity;
      }

      public void setRoute(String route) {
         this.route = route;
      }

      public String getRoute() {
         return this.route;
      }

   }

   /**
    * Only fields annotated with JsonProperty are read, which leaves out serialVersionUID.
    * Null-valued fields are skipped, so eventType, ruleLogType, triggerId and execTaskId appear
    * only once set. The values go in by reference, so the two parameter objects in the map are the
    * live instances.
    */
   public Map<String, Object> toMap() {
      Map<String, Object> map = new HashMap<>();
      try {
         for (Field field : this.getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(JsonProperty.class)) {
               String key = field.getAnnotation(JsonProperty.class).value();
               Object value = field.get(this);
               if (value != null) {
                  map.put(key, value);
               }
            }
         }
      } catch (IllegalAccessException e) {
         // Wraps the checked reflection exception so toMap can be called without a throws clause.
         throw new RuntimeException(e);
      }
      return map;
   }
}
