/*
 * Around advice for methods annotated with RedisLock. It evaluates the annotation's SpEL value
 * against the call's arguments to name a Redisson lock. It then waits up to time() seconds to take
 * that lock, runs the method while holding it, and releases it afterwards. Calls that produce the
 * same lock name are serialized across every instance sharing the Redis server. If the wait runs
 * out, the method is not run and a BizException carrying tips() is thrown.
 */
package io.gitee.open.nw.common.component.lock;

import io.gitee.open.nw.common.base.BizException;
import io.gitee.open.nw.common.base.ResultEnum;

import jakarta.annotation.Resource;

import java.lang.reflect.Method;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.Expression;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

@Aspect
@ConditionalOnClass(RedissonClient.class)
public class RedisLockAspect {


    /**
     * Shared by all calls, since neither keeps any per-call state.
     */
    private final static DefaultParameterNameDiscoverer DISCOVERER = new DefaultParameterNameDiscoverer();
    private final static SpelExpressionParser PARSER = new SpelExpressionParser();
    private static final Logger log = LoggerFactory.getLogger(RedisLockAspect.class);

    @Resource
    RedissonClient redissonClient;


    @Pointcut("@annotation(io.gitee.open.nw.common.component.lock.RedisLock)")
    private void apiAop() {
    }


    /**
     * Description: around apply redis lock for methods with RedisLock Annotation
     *
     * @param joinPoint jp
     */
    @Around("apiAop()")
    public Object around(ProceedingJoinPoint joinPoint) throws Throwable {
        final Class<?> clazz = joinPoint.getTarget().getClass();
        final MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
        // The method is looked up on the target class, so an annotation on the implementation is
        // found. An inherited, undeclared method makes getDeclaredMethod throw
        // NoSuchMethodException.
        final Method method = clazz.getDeclaredMethod(methodSignature.getName(), methodSignature.getParameterTypes());
        RedisLock distributeLock = AnnotationUtils.findAnnotation(method, RedisLock.class);
        assert distributeLock != null;
        // 获取参数名和参数值并解析SpEL表达式
        String spel = distributeLock.value();
        // For value "'order:' + #orderId" with orderId 42, the lock name is "order:42".
        String lockName = generateKeyByExpression(spel, method, joinPoint.getArgs());
        RLock lock = redissonClient.getLock(lockName);

        // time() is how long to wait for the lock, not how long to hold it. With no lease time
        // given, Redisson keeps renewing the lock while its holder runs.
        if (lock.tryLock(distributeLock.time(), TimeUnit.SECONDS)) {
            log.info("DistributeLock locked Success. key:{}", lockName);
            try {
                return joinPoint.proceed();
            } finally {
                // Releasing in finally frees the lock even when the method throws. Redisson locks
                // belong to the thread that took them, and this is that thread.
                lock.unlock();
            }
        }
        log.error("DistributeLock locked Failure. key:{}", lockName);
        throw new BizException(ResultEnum.ERROR, distributeLock.tips());
    }

    /**
     * 解析表达式获取锁名称
     *
     * @param expression SpEL表达式
     * @param method     方法
     * @param args       参数
     * @return 锁名称
     */
    public static String generateKeyByExpression(String expression, Method method, Object[] args) {
        // Arguments become SpEL variables by parameter name, read as #name. An expression using no
        // variables yields one lock name shared by every call.
        String[] params = DISCOVERER.getParameterNames(method);
        Expression exp = PARSER.parseExpression(expression);
        EvaluationContext context = new StandardEvaluationContext();
        for (int i = 0; i < args.length; i++) {
            assert params != null;
            context.setVariable(params[i], args[i]);
        }
        // A null result throws NullPointerException, so no lock is ever named "null".
        return Objects.requireNonNull(exp.getValue(context)).toString();
    }
}
