/*
 * Fills entity fields marked @TableFieldChildren with rows from a second query, run once per
 * parent row. A per-thread flag set by open() arms the interceptor for exactly one result-set
 * handling; intercept clears the flag, lets the main query run, then reads the result type's
 * annotations. Each usable annotation becomes a SqlMapData with its own SqlSession. For each
 * parent row, a query built from the key pairs and the annotation's where-fragment fills the
 * field. Without the flag, the interceptor just proceeds.
 */
package cn.renberio.mybatisplus.nomapper.interce;

import cn.hutool.core.convert.Convert;
import cn.hutool.core.lang.Console;
import cn.hutool.core.util.ReflectUtil;
import cn.hutool.core.util.StrUtil;
import cn.renberio.mybatisplus.nomapper.annotation.TableFieldChildren;
import cn.renberio.mybatisplus.nomapper.annotation.TableFieldChildrenMap;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.TableInfo;
import com.baomidou.mybatisplus.core.toolkit.PluginUtils;
import com.baomidou.mybatisplus.extension.toolkit.SqlHelper;

import java.lang.reflect.Field;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.ibatis.binding.MapperMethod;
import org.apache.ibatis.executor.resultset.ResultSetHandler;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ResultMap;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.reflection.SystemMetaObject;
import org.apache.ibatis.session.SqlSession;

/**
 * 功能：自定义子查询
 */
@Intercepts(
        {@Signature(type = ResultSetHandler.class, method = "handleResultSets", args = {Statement.class})}
)
public class TableFieldChildrenInterceptor implements Interceptor {
    // One-shot switch per thread: open() sets it true, and intercept resets it to false on first
    // use.
    private static final ThreadLocal<Boolean> THREAD_LOCAL = new ThreadLocal();

    @Override
    public Object intercept(Invocation invocation) throws Exception {
        Boolean flag = THREAD_LOCAL.get();
        if (flag != null && flag){
            // The flag is cleared before anything else, so the child queries below, which pass
            // through this same hook on this thread, run as plain queries and don't recurse.
            close();

            //还原线程
            //先执行查询
            List list = (List) invocation.proceed();
            //没有结果则直接返回
            if(list == null || list.size() == 0){
                return list;
            }

            // Unwraps plugin proxies so the metaObject can reach the handler's mappedStatement
            // field.
            ResultSetHandler resultSetHandler = PluginUtils.realTarget(invocation.getTarget());
            MetaObject metaObject = SystemMetaObject.forObject(resultSetHandler);
            // 获取signature方法对应的class及字段
            MappedStatement mappedStatement = (MappedStatement) metaObject.getValue("mappedStatement");

            // 获取结果集类型
            Class returnClazz = mappedStatement.getResultMaps().get(0).getType();
            // The type of the first result map decides which fields are checked; hutool's
            // getFields also returns fields inherited from superclasses.
            Field[] fields = ReflectUtil.getFields(returnClazz);
            List<TableFieldChildren> annoList = new ArrayList<>();
            for (Field field : fields) {
                TableFieldChildren fieldChildren = field.getAnnotation(TableFieldChildren.class);
                if (fieldChildren != null) {
                    annoList.add(fieldChildren);
                }
            }
            // A result type with no @TableFieldChildren fields gets the plain result list back.
            if (annoList.size() == 0) {
                return list;
            }
            List<SqlMapData> sqlMapList = new ArrayList<>();
            for (Field field : fields) {
                TableFieldChildren fieldChildren = field.getAnnotation(TableFieldChildren.class);
                if (fieldChildren != null) {
                    String sql = fieldChildren.sql();
                    TableFieldChildrenMap[] keyMaps = fieldChildren.keys();
                    Class clazz = fieldChildren.clazz();
                    // An annotation with a blank sql, no key pairs, or the default Object class is
                    // skipped silently.
                    if(StrUtil.isBlank(sql) || keyMaps.length == 0 || clazz == Object.class){
                        continue;
                    }
                    // The child class's MyBatis-Plus TableInfo supplies both the entity type and
                    // the mapper namespace used by getChildren.
                    TableInfo tableInfo = SqlHelper.table(clazz);
                    SqlMapData sqlMap = new SqlMapData();
                    sqlMap.setFieldName(field.getName());
                    sqlMap.setKeyMaps(keyMaps);
                    sqlMap.setSql(sql);
                    sqlMap.setTableInfo(tableInfo);
                    // One session per annotated field, shared by all parent rows and closed once
                    // they are all filled or a child query fails.
                    sqlMap.setSqlSession(SqlHelper.sqlSession(tableInfo.getEntityType()));
                    sqlMapList.add(sqlMap);
                }
            }

            //插入类型结果
            for(SqlMapData value : sqlMapList){
                try {
                    TableFieldChildrenMap[] keyMaps = value.getKeyMaps();
                    String fieldName = value.getFieldName();
                    for(Object obj : list){
                        // Null rows in the result list are left as they are.
                        if(obj == null){
                            continue;
                        }
                        // A fresh wrapper per parent row: e.g. parentField "userId" with value 5
                        // and childField "parentId" add parent_id = '5', with the value converted
                        // to a string.
                        QueryWrapper queryWrapper = new QueryWrapper();
                        for(TableFieldChildrenMap keyMap : keyMaps){
                            // 主表字段值以参数形式绑定到子表字段
                            queryWrapper.eq(StrUtil.toUnderlineCase(keyMap.childField()), Convert.toStr(ReflectUtil.getFieldValue(obj,keyMap.parentField())));
                        }
                        // The annotation's where-fragment is applied as a raw condition and ANDed
                        // with the key equalities.
                        queryWrapper.apply(value.getSql());
                        List data = getChildren(queryWrapper,value.getTableInfo(),value.getSqlSession());
                        // The target field is looked up on the row's runtime class, which may be a
                        // subclass of the result-map type.
                        Class fieldType = ReflectUtil.getField(obj.getClass(),fieldName).getType();
                        // True when the field is declared as List, Collection, Iterable or Object,
                        // so the whole child list is stored.
                        if(fieldType.isAssignableFrom(List.class)){
                            ReflectUtil.setFieldValue(obj,fieldName,data);
                        }else if(fieldType == value.getTableInfo().getEntityType() && data.size() <= 1){
                            if(data.size() == 1){
                                ReflectUtil.setFieldValue(obj,fieldName,data.get(0));
                            }else {
                                ReflectUtil.setFieldValue(obj,fieldName,null);
                            }
                        }else {
                            // Fields of other types are only logged and keep their current value.
                            Console.error("不支持此类型注入:{}", fieldType.toString());
                        }
                    }
                } finally {
                    // Runs even when a child query throws, so the session is closed before the
                    // exception leaves intercept.
                    value.getSqlSession().close();
                }
            }
            return list;
        }
        return invocation.proceed();
    }

    // Variant taking raw SQL: it is put at the end of the statement through last() instead of as a
    // where condition.
    private List getChildren(String lastSql, TableInfo tableInfo,SqlSession sqlSession) {
        QueryWrapper queryWrapper = new QueryWrapper();
        queryWrapper.last(lastSql);
        return getChildren(queryWrapper, tableInfo, sqlSession);
    }

    // Calls the child mapper's selectList statement directly; "ew" is the parameter name
    // MyBatis-Plus wrapper SQL reads the wrapper from.
    private List getChildren(QueryWrapper queryWrapper, TableInfo tableInfo,SqlSession sqlSession) {
        MapperMethod.ParamMap paramMap = new MapperMethod.ParamMap();
        paramMap.put("ew", queryWrapper);
        return sqlSession.selectList(tableInfo.getCurrentNamespace() + ".selectList",paramMap);
    }

    @Override
    public Object plugin(Object target) {
        // Only result-set handlers are proxied, matching the @Signature above.
        if (target instanceof ResultSetHandler) {
            return Plugin.wrap(target, this);
        }
        return target;

    }

    public void setProperties(Properties properties) {
    }

    // Arms the interceptor for the next result set handled on this thread.
    public static void open(){
        THREAD_LOCAL.set(true);
    }

    // Disarms it; intercept calls this itself before doing any work.
    public static void close(){
        THREAD_LOCAL.set(false);
    }

    // Settings for one annotated field (field name, where-fragment, child table info, key pairs),
    // plus the session its child queries use.
    public class SqlMapData{
        private String fieldName;
        private String sql;
        private TableInfo tableInfo;
        private SqlSession sqlSession;
        private TableFieldChildrenMap[] keyMaps;

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getSql() {
            return sql;
        }

        public void setSql(String sql) {
            this.sql = sql;
        }

        public TableInfo getTableInfo() {
            return tableInfo;
        }

        public void setTableInfo(TableInfo tableInfo) {
            this.tableInfo = tableInfo;
        }

        public SqlSession getSqlSession() {
            return sqlSession;
        }

        public void setSqlSession(SqlSession sqlSession) {
            this.sqlSession = sqlSession;
        }

        public TableFieldChildrenMap[] getKeyMaps() {
            return keyMaps;
        }

        public void setKeyMaps(TableFieldChildrenMap[] keyMaps) {
            this.keyMaps = keyMaps;
        }
    }

}
