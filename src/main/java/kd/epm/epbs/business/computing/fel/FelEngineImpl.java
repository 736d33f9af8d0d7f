/*
 * Extends FEL's own engine to expose this module's FelEngine interface. The constructor installs a
 * MapContext, a replacement unary minus and the ABS and ROUND functions. addFun wraps each module
 * function in FunctionAdapter, which hands the function a Node view of the parse tree and the
 * context cast to this module's type. eval turns FEL's parse, compile and evaluation exceptions
 * into this package's, adding the index of the failing character to parse errors.
 */
package kd.epm.epbs.business.computing.fel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.RecognitionException;

import com.greenpineyu.fel.compile.SourceBuilder;
import com.greenpineyu.fel.function.operator.Sub;

import kd.epm.epbs.business.computing.fel.context.FelContext;
import kd.epm.epbs.business.computing.fel.context.MapContext;
import kd.epm.epbs.business.computing.fel.exception.CompileException;
import kd.epm.epbs.business.computing.fel.exception.EvalException;
import kd.epm.epbs.business.computing.fel.exception.ParseException;
import kd.epm.epbs.business.computing.fel.function.Function;
import kd.epm.epbs.business.computing.fel.parser.FelNode;

/**
 * The FEL engine (com.greenpineyu.fel) under this module's names: its context is a
 * {@link MapContext}, ABS and ROUND (half up) are built in, unary minus keeps the fraction of a
 * BigDecimal, and its exceptions come out as this package's exceptions.
 */
public class FelEngineImpl extends com.greenpineyu.fel.FelEngineImpl implements FelEngine {

    public FelEngineImpl() {
        super(new MapContext());
        // Minus is already a FEL function, so it goes straight to the superclass instead of being
        // wrapped like the two functions below.
        super.addFun(new Minus());
        addFun(new AbsFunction());
        addFun(new RoundFunction(RoundingMode.HALF_UP));
    }

    /**
     * Every context of this engine is one of this module's contexts, see setContext.
     */
    @Override
    public FelContext getContext() {
        // The cast holds for the MapContext from the constructor and for any context set through
        // setContext below.
        return (FelContext) super.getContext();
    }

    @Override
    public void setContext(FelContext context) {
        super.setContext(context);
    }

    @Override
    public Object eval(String expression, FelContext context) {
        // The cast picks the FEL-typed overload below; without it the call would resolve to this
        // same method and recurse without end.
        return eval(expression, (com.greenpineyu.fel.context.FelContext) context);
    }

    @Override
    public Object eval(String expression, com.greenpineyu.fel.context.FelContext context) {
        try {
            return super.eval(expression, context);
        } catch (com.greenpineyu.fel.exception.ParseException e) {
            // Only parse errors get a position; compile and evaluation errors keep just the
            // message, with the original exception as cause.
            throw new ParseException(e.getMessage(), position(expression, e.getCause()), e);
        } catch (com.greenpineyu.fel.exception.CompileException e) {
            throw new CompileException(e.getMessage(), e);
        } catch (com.greenpineyu.fel.exception.EvalException e) {
            throw new EvalException(e.getMessage(), e);
        }
    }

    /**
     * Zero-based index of the character where parsing failed, kept inside the text (an error at
     * the end points at the last character).
     */
    private static int position(String expression, Throwable cause) {
        int pos = 0;
        if (cause instanceof RecognitionException) {
            RecognitionException re = (RecognitionException) cause;
            // The start index of the offending token is preferred; otherwise the column within the
            // line is used.
            pos = re.token instanceof CommonToken ? ((CommonToken) re.token).getStartIndex() : re.charPositionInLine;
        }
        // For "1 + " (length 4) an error at index 4 becomes 3, a negative index becomes 0, and an
        // empty expression gives 0.
        return Math.max(0, Math.min(pos, expression.length() - 1));
    }

    @Override
    public void addFun(Function fun) {
        super.addFun(new FunctionAdapter(fun));
    }

    /**
     * The engine's own "-" turns a BigDecimal operand of a unary minus into a whole number.
     */
    private static final class Minus extends Sub {

        @Override
        public Object call(com.greenpineyu.fel.parser.FelNode node, com.greenpineyu.fel.context.FelContext context) {
            // Only the unary form with a BigDecimal value is handled here; binary subtraction and
            // all other operand types go to FEL's Sub.
            if (node.getChildren().size() == 1) {
                Object value = node.getChildren().get(0).eval(context);
                if (value instanceof BigDecimal) {
                    return ((BigDecimal) value).negate();
                }
            }
            return super.call(node, context);
        }
    }

    /**
     * Calls one of this module's functions from the engine.
     */
    private static final class FunctionAdapter implements com.greenpineyu.fel.function.Function {

        private final Function fun;

        FunctionAdapter(Function fun) {
            this.fun = fun;
        }

        @Override
        public String getName() {
            return fun.getName();
        }

        @Override
        public Object call(com.greenpineyu.fel.parser.FelNode node, com.greenpineyu.fel.context.FelContext context) {
            // The context must be one of this module's contexts, or the cast throws
            // ClassCastException.
            return fun.call(new Node(node), (FelContext) context);
        }

        @Override
        public SourceBuilder toMethod(com.greenpineyu.fel.parser.FelNode node, com.greenpineyu.fel.context.FelContext context) {
            // Wrapped functions run only through call; asking for compiled source throws
            // UnsupportedOperationException naming the function.
            throw new UnsupportedOperationException("compile: " + fun.getName());
        }
    }

    /**
     * A parsed node seen through {@link FelNode}; toString is the node's source text.
     */
    private static final class Node implements FelNode {

        private static final long serialVersionUID = 1L;

        /**
         * Transient, so a serialized Node carries no tree and reads back with a null node.
         */
        private final transient com.greenpineyu.fel.parser.FelNode node;

        Node(com.greenpineyu.fel.parser.FelNode node) {
            this.node = node;
        }

        @Override
        public Object eval(FelContext context) {
            return node.eval(context);
        }

        @Override
        public List<FelNode> getChildren() {
            // New wrappers are built on every call. A node without children gives an empty list,
            // never null.
            List<FelNode> children = new ArrayList<>();
            if (node.getChildren() != null) {
                for (com.greenpineyu.fel.parser.FelNode child : node.getChildren()) {
                    children.add(new Node(child));
                }
            }
            return children;
        }

        @Override
        public String toString() {
            return node.toString();
        }
    }
}
