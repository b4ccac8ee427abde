/*
 * Times every public method of classes annotated with @PerformanceLogger by wrapping them in a
 * Spring AOP advisor whose interceptor measures each call with a StopWatch. Settings under the
 * performancelogger prefix are bound onto this bean and can be rebound when the refresh scope is
 * refreshed. After each call the interceptor reads the thread's current TimedOperation from
 * StopWatchThreadLocal and logs the elapsed time when the call belongs to that operation or is
 * slow enough. It then scans the call stack to flag nested calls into the same class and appends a
 * sub-operation to the TimedOperation. The bean exists only when AopLoggerEnabledCondition allows
 * it, and isEnabled and getInstance reach it through the application context.
 */
package com.syratec.foundation.performancelogger;

import com.syratec.foundation.SccAppContextUtil;

import java.lang.reflect.Method;

import javax.annotation.PostConstruct;
import javax.validation.constraints.Max;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.logging.Log;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.Advisor;
import org.springframework.aop.aspectj.AspectJExpressionPointcut;
import org.springframework.aop.interceptor.AbstractMonitoringInterceptor;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.cloud.context.scope.refresh.RefreshScopeRefreshedEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.event.EventListener;
import org.springframework.util.StopWatch;

/**
 * Utilizes Spring AOP classes to auto-instrument methods.
 * This is an AOP (aspect-oriented programming) proxy that performs class/method interception
 * around method executions to retrieve the time spent in the method for logging or reporting purposes.
 *
 */
@Configuration
@EnableAspectJAutoProxy
@Aspect
@RefreshScope
@ConfigurationProperties(value = "performancelogger")
@Conditional(AopLoggerEnabledCondition.class)
public class AopLoggerConfiguration {
	
    /**
     * Package-visible defaults used by the field initializers below.
     */
    static final boolean DEFAULT_SHOW_NON_FLOW = false;
    static final int DEFAULT_FLOW_PERCENTAGE = 0;
    private static final Logger LOGGER = LoggerFactory.getLogger(AopLoggerConfiguration.class);
    private static final boolean SHOW_STACK_TRACE = true;
	/**
	 * Enables/disables logging of operations that run outside a timed operation.
	 */
	private boolean showNonFlow = DEFAULT_SHOW_NON_FLOW;
	/**
	 * Threshold in milliseconds for reporting slow operations.
	 */
	private int reportSlowOperationThreshold = 1000;
	/**
	 * Threshold in milliseconds for logging slow operations.
	 */
	private int logSlowOperationThreshold = 1000;
	/**
	 * Percentage of operations to extract stacktrace on.
	 * At most 100.
	 */
	@Max(100)
	private int flowPercentage = DEFAULT_FLOW_PERCENTAGE;
	/**
	 * Threshold of duplicate operations for reporting.
	 */
	private int reportDuplicateOperationThreshold = 2;

	/**
	 * @return the showNonFlow
	 */
	public boolean isShowNonFlow() {
		return showNonFlow;
	}

	/**
	 * @return the reportSlowOperationThreshold
	 */
	public int getReportSlowOperationThreshold() {
		return reportSlowOperationThreshold;
	}

	/**
	 * @return the flowPercentage
	 */
	public int getFlowPercentage() {
		return flowPercentage;
	}
	/**
	 * @return the reportDuplicateOperationThreshold
	 */
	public int getReportDuplicateOperationThreshold() {
		return reportDuplicateOperationThreshold;
	}

	/**
	 * @return the logSlowOperationThreshold
	 */
	public int getLogSlowOperationThreshold() {
		return logSlowOperationThreshold;
	}

	/**
	 * @param showNonFlow the showNonFlow to set
	 */
	public void setShowNonFlow(boolean showNonFlow) {
		this.showNonFlow = showNonFlow;
	}

	/**
	 * @param reportSlowOperationThreshold the reportSlowOperationThreshold to set
	 */
	public void setReportSlowOperationThreshold(int reportSlowOperationThreshold) {
		this.reportSlowOperationThreshold = reportSlowOperationThreshold;
	}

	/**
	 * @param logSlowOperationThreshold the logSlowOperationThreshold to set
	 */
	public void setLogSlowOperationThreshold(int logSlowOperationThreshold) {
		this.logSlowOperationThreshold = logSlowOperationThreshold;
	}

	/**
	 * @param flowPercentage the flowPercentage to set
	 */
	public void setFlowPercentage(int flowPercentage) {
		this.flowPercentage = flowPercentage;
	}

	/**
	 * @param reportDuplicateOperationThreshold the reportDuplicateOperationThreshold to set
	 */
	public void setReportDuplicateOperationThreshold(int reportDuplicateOperationThreshold) {
		this.reportDuplicateOperationThreshold = reportDuplicateOperationThreshold;
	}

    /**
     * This is the interceptor that implements before and after method execution
     * to track execution time in methods.
     *
     */
    final class PerformanceInterceptor extends AbstractMonitoringInterceptor{

		private static final long serialVersionUID = -8268222953931887708L;

		/**
		 * Returning true replaces the trace-level check of the Spring base class, so
		 * invokeUnderTrace runs for every intercepted call whatever the log level.
		 */
		protected boolean isInterceptorEnabled(MethodInvocation invocation, Log logger) {
			return true;
		}

		/**
		 * Builds the interceptor prefix followed by the fully qualified name of the class
		 * declaring the invoked method; processF9stackTrace looks for this name in stack frame
		 * class names.
		 */
		private String getInvocationClassName(MethodInvocation invocation){
			StringBuilder sb = new StringBuilder (this.getPrefix());

			Method method = invocation.getMethod();
			Class<?> clazz = method.getDeclaringClass();
			sb.append(clazz.getName());
			return sb.toString();
		}


		@Override
		protected Object invokeUnderTrace(MethodInvocation invocation, Log logger) throws Throwable {
			// Read before proceed so the sub-operation is attached to the operation that was
			// active when this call began.
			TimedOperation currentOperation = StopWatchThreadLocal.getTimedOperation();

			String invocationTraceName = createInvocationTraceName(invocation);
			String className = getInvocationClassName(invocation);
			StopWatch stopWatch = new StopWatch (invocationTraceName);

			stopWatch.start(invocationTraceName);
			// The watch is stopped in finally so the time is recorded even when the target throws;
			// the exception still propagates because the finally block returns nothing.
			try{
				return invocation.proceed();
			}finally{
				stopWatch.stop();
				// The current bean, not the enclosing instance, which a refresh of the scope replaces.
				AopLoggerConfiguration configuration = AopLoggerConfiguration.getInstance();
				//filter out log messages for operations outside current operation
				if(configuration.isShowNonFlow() || currentOperation != null) {
					long elapsedTime = stopWatch.getTotalTimeMillis();
					//log on debug for large top level operations or any logging below the top level operation
					if(currentOperation != null || elapsedTime >= configuration.getLogSlowOperationThreshold()){
						LOGGER.debug("ET: {} for task '{}'", elapsedTime, stopWatch.getId());
					}
					
					// Runs for every call that passed the filter above, so the stack walk happens
					// even when no operation is active.
					boolean inF9flow = processF9stackTrace(className);
					
					// Records the trace name, elapsed milliseconds and nested flag on the
					// enclosing operation and stores that operation back into the current thread's
					// slot.
					if(currentOperation != null){
						currentOperation.addNewSubOperation(invocationTraceName, stopWatch.getTotalTimeMillis(), inF9flow);
						StopWatchThreadLocal.setTimedOperation(currentOperation);
					}
				}
			}
		}
	}

	/**
	 * Determines and logs the stack trace and returns whether the method invocation is a nested f9 call or not.
	 * @param className the current class to look for to filter out what class the stack trace came from
	 * @return true unless the class appears more than once in the com.syratec stack trace
	 */
	private boolean processF9stackTrace(String className){
		Thread thread = Thread.currentThread();
		StackTraceElement[] stackElements = thread.getStackTrace();

		StringBuilder stackBuilder = new StringBuilder();
		int f9ServiceCount = 0;
		
		// The last element, the outermost frame of the thread, is never examined. Frames are
		// printed only when their signature starts with the package prefix tested below and does
		// not belong to this configuration class; of those, frames whose class name contains
		// className are counted.
		for (int elemNum = 0; elemNum < stackElements.length - 1; elemNum++) {
			StringBuilder methodSignature = new StringBuilder();
			methodSignature.append(stackElements[elemNum].getClassName()).append(".").append(stackElements[elemNum].getMethodName())
			.append(" (line: ").append(stackElements[elemNum].getLineNumber()).append(")");

			boolean traceMethod = (methodSignature.toString().startsWith("com.syratec") && !methodSignature.toString().contains("AopLoggerConfiguration"));
			
			if (traceMethod) {
				stackBuilder.append("    ").append(methodSignature).append("\n");
				
				if(stackElements[elemNum].getClassName().contains(className) && stackElements[elemNum].getClassName().startsWith("com.syratec.")){
					f9ServiceCount++;
				}
			}
		}
		String stackTrace = stackBuilder.toString();

		// For example, when a method of a class is still on the stack while another call into the
		// same class is timed, two matching frames give a count of 2, so the trace is logged at
		// debug as nested and false is returned; one frame gives a trace-level log and true.
		boolean f9OperationOccursOnce = f9ServiceCount < 2;  
		if(f9OperationOccursOnce){
			LOGGER.trace("StackTrace: \n{}", stackTrace);
		} else {
			LOGGER.debug("Nested db operation found for service {}.  Stacktrace: \n{}", className, stackTrace);
		}
		
		return f9OperationOccursOnce;
	}
	
	/**
	 * Matches classes annotated with @PerformanceLogger
	 */
	@Pointcut("within(@com.syratec.foundation.performancelogger.PerformanceLogger *)")
	public void beanAnnotatedWithPerformanceLogger() {}
	
	/**
	 * Matches public methods
	 */
	@Pointcut("execution(public * *(..))")
	public void publicMethod() {}
	
	/**
	 * Matches public methods in @PerformanceLogger annotated classes
	 */
	@Pointcut("publicMethod() && beanAnnotatedWithPerformanceLogger()")
	public void monitor() {}
	
	
	/**
	 * Define a PerformanceInterceptor bean
	 */
	@Bean
	public MethodInterceptor performanceMonitorInterceptor(){
		return new PerformanceInterceptor();
	}
	
	/**
	 * Register PerformanceInterceptor. Static, so that the auto-proxy creator finds the advisor
	 * without this refresh-scoped configuration, whose scoped proxy is a FactoryBean that the
	 * creator's first lookup of advisors skips.
	 */
	@Bean
	public static Advisor performanceMonitorAdvisor(@Qualifier("performanceMonitorInterceptor") MethodInterceptor performanceMonitorInterceptor){	
		AspectJExpressionPointcut pointcut = new AspectJExpressionPointcut();
		// The expression names the monitor() pointcut by its fully qualified name, so renaming or
		// moving this class or that method means changing this string too.
		pointcut.setExpression("com.syratec.foundation.performancelogger.AopLoggerConfiguration.monitor()");
		
		// The advisor and the performanceMonitorInterceptor bean share one interceptor instance.
		return new DefaultPointcutAdvisor(pointcut, performanceMonitorInterceptor);
	}

	@PostConstruct
	public void initialize() {
		// Logs the bound settings once the bean is initialized, formatted by toString below.
		LOGGER.info("Performance logger configuration settings loading completed: {}", this.toString());
	}

	static boolean isEnabled() {
		// True only when a context is available and holds a bean under the name Spring gives this
		// class by default, which is registered only when the class condition passed.
		ApplicationContext applicationContext = SccAppContextUtil.getApplicationContext();
		return applicationContext != null 
				&& applicationContext.containsBean("aopLoggerConfiguration");
	}

	/**
	 * @return this Spring-managed object
	 */
	static AopLoggerConfiguration getInstance() {
		return SccAppContextUtil.getService(AopLoggerConfiguration.class);
	}

	/**
	 * @return a formatted textual representation of this object
	 */
	@Override
	public String toString() {
		// With the defaults this yields [performancelogger.showNonFlow:false,
		// performancelogger.flowPercentage:0, performancelogger.reportSlowOperationThreshold:1000,
		// performancelogger.logSlowOperationThreshold:1000,
		// performancelogger.reportDuplicateOperationThreshold:2].
		StringBuilder b = new StringBuilder();

		b.append("[");

		b.append("performancelogger.showNonFlow:").append(this.showNonFlow);
		b.append(", performancelogger.flowPercentage:").append(this.flowPercentage);
		b.append(", performancelogger.reportSlowOperationThreshold:").append(this.reportSlowOperationThreshold);
		b.append(", performancelogger.logSlowOperationThreshold:").append(this.logSlowOperationThreshold);
		b.append(", performancelogger.reportDuplicateOperationThreshold:").append(this.reportDuplicateOperationThreshold);

		b.append("]");

		return b.toString();
	}

	@EventListener
	public void onRefreshScopeRefreshed(final RefreshScopeRefreshedEvent event) {
	}
	
}
