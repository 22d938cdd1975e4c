/*
 * Wraps one api name as an unconditional provided ApiRule. The rule is built once in the
 * constructor and returned both by rule() and as the only element of providedApis().
 * requiredApis() is always empty.
 */
package com.pelnelio.uc.cli.internal.cli.pyvalidate;

import com.pelnelio.ss.framework.uc.core.api.IConditional;
import com.pelnelio.ss.framework.uc.core.api.comp.ApiPartaker;
import com.pelnelio.ss.framework.uc.core.api.rule.ApiId;
import com.pelnelio.ss.framework.uc.core.api.rule.ApiRule;

import java.util.Optional;
import java.util.stream.Stream;

/**
 * An ApiPartaker which is always-on and provides 
 * whatever api the user says.
 */
public final class UserAdded implements ApiPartaker {
	private final String addedApi;
	private final ApiRule rule;

	public UserAdded(String api) {
		addedApi = api;
		rule = ApiRule.provided(IConditional.unconditional(ApiId.make(addedApi)));
	}

	public ApiRule rule() { return rule; }

	@Override
	public Stream<ApiRule> providedApis() {
		return Stream.of(rule);
	}

	@Override
	public Stream<ApiRule> requiredApis() {
		return Stream.empty();
	}

	@Override
	public String id() {
		// Every instance shares this fixed id and label, so several UserAdded objects cannot be
		// told apart by id.
		return "cli-defined";
	}

	@Override
	public String label() {
		return "CLI Defined";
	}

	@Override
	public Optional<String> selectable() {
		return Optional.empty();
	}
}
