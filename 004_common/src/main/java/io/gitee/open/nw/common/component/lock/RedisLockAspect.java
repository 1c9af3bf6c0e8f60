/*
 * Runs every method annotated with RedisLock inside a Redisson distributed lock. around finds the
 * annotated method on the target class and builds the lock name by evaluating the annotation's
 * SpEL value against the call arguments. It then runs the method only while holding that lock. If
 * the lock is not obtained within the annotation's time in seconds, the call is refused with a
 * business error that carries the annotation's tips.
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
import org.springframework.expression.Expression;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

/**
 * redis分布式锁
 */
@Aspect
@ConditionalOnClass(RedissonClient.class)
public class RedisLockAspect {

    /**
     * 设置一个默认的参数名解析器
     */
    private final static DefaultParameterNameDiscoverer DISCOVERER = new DefaultParameterNameDiscoverer();
    /**
     * 设置一个默认的spel解析器
     */
    private final static SpelExpressionParser PARSER = new SpelExpressionParser();

    private final static Logger log = LoggerFactory.getLogger(RedisLockAspect.class);

    @Resource
    RedissonClient redissonClient;

    @Pointcut("@annotation(io.gitee.open.nw.common.component.lock.RedisLock)")
    private void apiAop() {
    }

    @Around("apiAop()")
    public Object around(ProceedingJoinPoint joinPoint) throws Throwable {
        Class<?> clazz = joinPoint.getTarget().getClass();
        MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
        // The method is looked up on the target's own class by name and parameter types, so the
        // annotation is read from the implementation. The lookup only sees methods declared on
        // that class.
        Method method = clazz.getDeclaredMethod(methodSignature.getName(), methodSignature.getParameterTypes());
        RedisLock distributeLock = AnnotationUtils.findAnnotation(method, RedisLock.class);
        assert distributeLock != null;
        String spel = distributeLock.value();
        String lockName = generateKeyByExpression(spel, method, joinPoint.getArgs());
        RLock lock = redissonClient.getLock(lockName);
        // tryLock waits up to time seconds for the lock and returns false, instead of throwing,
        // when the wait runs out.
        if (lock.tryLock(distributeLock.time(), TimeUnit.SECONDS)) {
            log.info("DistributeLock locked Success. key:{}", lockName);
            Object proceed;
            try {
                proceed = joinPoint.proceed();
            } finally {
                // Unlocking in finally releases the lock even when the method throws, so the
                // exception propagates without leaving the key held.
                lock.unlock();
            }
            return proceed;
        }
        log.error("DistributeLock locked Failure. key:{}", lockName);
        throw new BizException(ResultEnum.ERROR, distributeLock.tips());
    }

    /**
     * 解析spel表达式，并计算值
     */
    public static String generateKeyByExpression(String expression, Method method, Object[] args) {
        // Each argument is bound as a SpEL variable under its parameter name. For example, value
        // "'order:' + #id" with id = 42 gives the key "order:42". A null result makes
        // requireNonNull throw.
        String[] paramNames = DISCOVERER.getParameterNames(method);
        Expression exp = PARSER.parseExpression(expression);
        StandardEvaluationContext context = new StandardEvaluationContext();
        for (int i = 0; i < args.length; i++) {
            assert paramNames != null;
            context.setVariable(paramNames[i], args[i]);
        }
        return Objects.requireNonNull(exp.getValue(context)).toString();
    }
}
