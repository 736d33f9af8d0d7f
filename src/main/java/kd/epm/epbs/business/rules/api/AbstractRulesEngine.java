/*
 * Runs one rule script in a JavaScript engine with rule variables, line tracing and trace-log
 * saving. execute builds the script list in order: the base rule library from getScriptInfos, a
 * decimal-scale setup on new enough platforms, the model's global functions, anything added by
 * beforeAddCurrentScript, and the rule itself last. It puts the rule's lines and name into
 * ThreadCache, where LineDebugFrame reads them as the engine reports line changes, and afterwards
 * saves the records that frame collected. Subclasses can replace the variable provider, the script
 * list, the hook and how traces are saved.
 */
package kd.epm.epbs.business.rules.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.script.ScriptConfig;
import kd.bos.script.ScriptExecutor;
import kd.bos.script.ScriptInfo;
import kd.bos.script.VarProvider;
import kd.bos.script.debug.DebugManager;
import kd.bos.script.jsengine.KContext;
import kd.bos.script.jsengine.KExecutor;
import kd.bos.script.jsengine.debug.KDebugManager;
import kd.bos.script.jsengine.mate.KContextEnv;
import kd.bos.script.util.SimpleScriptInfo;
import kd.epm.epbs.business.rules.core.ComputingContext;
import kd.epm.epbs.business.rules.core.RuleVarProvider;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.business.rules.support.JavaScriptLoader;
import kd.epm.epbs.business.rules.support.PlatFormVersionUtil;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.common.util.StringUtils;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.RhinoException;

public abstract class AbstractRulesEngine implements RulesEngine {
  private static final Log LOG = LogFactory.getLog(AbstractRulesEngine.class);
  /**
   * Compared segment by segment as numbers (PlatFormVersionUtil.compareVersion).
   */
  private static final String MIN_PLATFORM_VERSION="5.0" +
          ".014.0" ;
  private final ComputingContext ctx;

  public AbstractRulesEngine(ComputingContext ctx) {
    this.ctx = ctx;
  }

  @Override
  public ComputingContext getRulesEngineContext() {
    return ctx;
  }

  @Override public <T> T execute(String script) {
    // A context already bound to this thread means a nested run, which is rejected before it
    // touches the outer run's executor, thread binding or trace state.
    if (KContext.get()!=null) {
      throw new RuleException(ResManager.loadKDString("不允许重复执行","AbstractRulesEngine_1","epm-epbs-business",new Object[0]));
    }
    ScriptExecutor executor = ScriptExecutor.create();
    VarProvider varProvider = createVarProvider(ctx);
    ctx.getOutline().setScriptExecutor(executor);
    List<ScriptInfo> scriptInfos = getScriptInfos();
    // The scale script is added only when the platform version is at least MIN_PLATFORM_VERSION,
    // and it is placed before the global functions and the rule in the list.
    if (PlatFormVersionUtil.compareVersion(PlatFormVersionUtil.getVersionInfos(), MIN_PLATFORM_VERSION)>=0){
      scriptInfos.add(new SimpleScriptInfo("biz_scale.js", "beginBigDecimalScale(15,'half_up');"));
    }

    String globalFunction = RuleUtil.getGlobalFunction(ctx.getModelId(), ctx.getDomainId());
    if (StringUtils.isNotBlank(globalFunction)) {
      scriptInfos.add(new SimpleScriptInfo("global_function.js", globalFunction));
    }
    beforeAddCurrentScript(scriptInfos);
    // A negative split limit keeps trailing empty lines, so line N of the rule is always entry
    // N-1, the index LineDebugFrame reads.
    ThreadCache.put("debugLines", Arrays.asList(script.split("\n",-1)));
    // END(); goes on a line after the rule's last one and has no entry in debugLines. A line
    // change reaching it lets LineDebugFrame record a change left pending on the rule's final
    // line.
    String newScript = script + '\n' + "END();";
    SimpleScriptInfo curInfo = new SimpleScriptInfo(String.valueOf(getRulesEngineContext().getScriptName()), newScript, true);
    scriptInfos.add(curInfo);
    // LineDebugFrame records lines of this script only, not of the library or global functions.
    ThreadCache.put("sourceName", curInfo.getName());

    // Here ctx is the script context supplied by the executor, not the ComputingContext field; it
    // receives the variable provider and ScriptConfig's run and debug time limits.
    executor.init(ctx -> {
      ctx.setVarProvider(varProvider);
      ((KContext) ctx).setLimit(ScriptConfig.getTimeOut(), ScriptConfig.getDebugTimeOut(), -1L, 100000);
    });
    String debugId = UUID.randomUUID().toString();
    try {
      executor.begin();

        KExecutor kExecutor = (KExecutor)executor;
        DebugManager debugManager = kExecutor.attachDebug(debugId);
        // debugId in ThreadCache is what lets LineDebugFrame record lines. The trace list, the
        // last line and a pending change are cleared so nothing left by an earlier run on this
        // thread is saved again or attributed to this rule's lines.
        ThreadCache.put("debugId", debugId);
        ThreadCache.remove("RuleDataValueMap");
        ThreadCache.remove("debugLineNumber");
        ThreadCache.remove("RuleDataChanged");
        // Stepping is off and all breakpoints are skipped, so the debug hook only reports lines
        // and never pauses the rule.
        kExecutor.debugStepStart(false);
        debugManager.skipAllBreakpoints(true);
        Context context = (Context)executor.getContext();
        // Java strings, numbers and booleans then reach the script as JavaScript primitives rather
        // than as wrapped Java objects.
        context.getWrapFactory().setJavaPrimitiveWrap(false);
        context.setDebugger(new LineDebugger(), null);

      return (T) executor.exec(scriptInfos.toArray(new ScriptInfo[0]));
    } catch (RhinoException e1) {
      LOG.error("业务规则执行异常", e1);
      throw e1;
    } catch (Exception e) {
      LOG.error("业务规则执行异常", e);
      // An EcmaError that arrives as the cause of another exception is reported by its message
      // only; anything else is reported through RuleUtil.getBottomEx.
      if (e.getCause() instanceof EcmaError) {
        throw new KDBizException(e.getCause().getMessage());
      }

      throw new KDBizException(RuleUtil.getBottomEx(e), new ErrorCode("", null), new Object[0]);
    } finally {
      // Cleanup runs on success and failure alike, so the engine context and the debug manager
      // registered under debugId are released even when the rule throws.
      executor.end();
      KContextEnv.exit();
      KDebugManager.removeDebugManager(debugId);
      String ruleContent = getRulesEngineContext().getRule().getContent();
      LOG.info(String.format("执行规则逻辑[%s]完成", ruleContent));

      //数据追溯
      if(ThreadCache.get("RuleDataValueMap") instanceof List) {
        saveTraceLog((List<Map<String, Object>>) ThreadCache.get("RuleDataValueMap"), ctx);
      }
    }
  }

  /**
   * Hook for subclasses to add scripts after the global functions and before the rule.
   */
  protected void beforeAddCurrentScript(List<ScriptInfo> scriptInfos){

  }

  protected void saveTraceLog(List<Map<String,Object>> list,ComputingContext ctx) {
    RuleUtil.saveDataTraceLog(list,ctx);
  }

  protected VarProvider createVarProvider(ComputingContext ctx) {
    return new RuleVarProvider(ctx);
  }

  protected List<ScriptInfo> getScriptInfos() {
    List<ScriptInfo> scriptInfos = new ArrayList<>();
    scriptInfos.add(JavaScriptLoader.getInstance().getBizRuleScript());
    return scriptInfos;
  }

}
