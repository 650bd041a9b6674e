/*
 * Rewrites the SQL of one SELECT so it also fetches values for result-type fields marked
 * @TableFieldSelect. A per-thread flag set by open() arms it for the next statement prepared on
 * that thread. intercept clears the flag and checks that the mapped statement is a SELECT. It then
 * swaps in the SQL from getTableFieldSelectSql, which adds one aliased subexpression per annotated
 * field right after the SELECT keyword.
 */
package cn.renberio.mybatisplus.nomapper.interce;

import cn.hutool.core.util.ReflectUtil;
import cn.hutool.core.util.StrUtil;
import cn.renberio.mybatisplus.nomapper.annotation.TableFieldSelect;

import com.baomidou.mybatisplus.core.toolkit.PluginUtils;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ResultMap;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.reflection.SystemMetaObject;

/**
 * 功能：拦截sql修改为新的sql
 */
@Intercepts(
        {@Signature(type = StatementHandler.class, method = "prepare", args = {Connection.class, Integer.class})}
)
public class TableFieldSelectInterceptor implements Interceptor {
    // One-shot switch per thread: set by open(), reset on the first intercepted prepare.
    private static final ThreadLocal<Boolean> THREAD_LOCAL = new ThreadLocal();

    @Override
    public Object intercept(Invocation invocation) throws Exception {
        Boolean flag = THREAD_LOCAL.get();
        if (flag != null && flag){
            // The flag is consumed before the SELECT check, so a non-select statement prepared
            // first also uses up the open() call.
            close();
            StatementHandler statementHandler = PluginUtils.realTarget(invocation.getTarget());
            MetaObject metaObject = SystemMetaObject.forObject(statementHandler);
            MappedStatement mappedStatement = (MappedStatement) metaObject.getValue("delegate.mappedStatement");
            if (!SqlCommandType.SELECT.equals(mappedStatement.getSqlCommandType())) {
                return invocation.proceed();
            }
            // The bound SQL is changed only when rewriting produced a different string; the
            // statement is then prepared from the new text.
            BoundSql boundSql = (BoundSql) metaObject.getValue("delegate.boundSql");
            String originalSql = boundSql.getSql();
            String originalSqlAfter = getTableFieldSelectSql(originalSql, mappedStatement);
            if(!StrUtil.equals(originalSql, originalSqlAfter)){
                metaObject.setValue("delegate.boundSql.sql", originalSqlAfter);
            }
            return invocation.proceed();
        }
        return invocation.proceed();
    }

    /**
     * 替换sql
     */
    private String getTableFieldSelectSql(String oldSql, MappedStatement mappedStatement) {
        // The match is case-sensitive and must start at the first character, so "select ..." or
        // SQL with leading whitespace is left as is.
        if(!StrUtil.startWith(oldSql,"SELECT")){
            return oldSql;
        }
        try{
            // 获取结果集
            Class returnClazz = mappedStatement.getResultMaps().get(0).getType();
            // Fields come from the first result map's type, including inherited ones.
            Field[] fields = ReflectUtil.getFields(returnClazz);
            List<TableFieldSelect> annoList = new ArrayList<>();
            for (Field field : fields) {
                TableFieldSelect fieldSelect = field.getAnnotation(TableFieldSelect.class);
                if (fieldSelect != null) {
                    annoList.add(fieldSelect);
                }
            }
            if (annoList.size() == 0) {
                return oldSql;
            }

            for (Field field : fields) {
                TableFieldSelect fieldSelect = field.getAnnotation(TableFieldSelect.class);
                if (fieldSelect != null  && !StrUtil.isBlank(fieldSelect.value())) {
                    String sql = fieldSelect.value();
                    String fieldName = field.getName();
                    // Example: field userName with value "count(1)" yields " (count(1)) as
                    // user_name," inserted after SELECT.
                    String appendSql = String.format(" (%s) as %s,",sql,StrUtil.toUnderlineCase(fieldName));
                    // Index 6 is just past "SELECT", so each fragment goes in front of the
                    // existing columns, and later fields end up before earlier ones: "SELECT id
                    // FROM t" becomes "SELECT (b) as y, (a) as x, id FROM t".
                    oldSql = oldSql.substring(0, 6) + appendSql + oldSql.substring(6);
                }
            }
        }catch (Exception e){
            // Any reflection or string error returns whatever oldSql holds at that point, which
            // may already include fragments added earlier.
            return oldSql;
        }
        return oldSql;
    }

    // Arms the rewrite for the next statement prepared on this thread.
    public static void open(){
        THREAD_LOCAL.set(true);
    }

    public static void close(){
        THREAD_LOCAL.set(false);
    }
    @Override
    public Object plugin(Object target) {
        if (target instanceof StatementHandler) {
            return Plugin.wrap(target, this);
        }
        return target;

    }

    public void setProperties(Properties properties) {
    }
}
