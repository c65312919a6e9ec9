package com.ibm.gsk.ikeyman.command;

import com.ibm.gsk.ikeyman.command.Constants.Parameter;
import com.ibm.gsk.ikeyman.error.KeyManagerException;
import com.ibm.gsk.ikeyman.error.KeyManagerException.ExceptionReason;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the validator that decides whether a ParameterMap holds the parameters a command
 * needs. A command lists one rule per parameter, or per choice of parameters:
 * <pre>
 *     newValidator(
 *         required(choice(DatabaseName, Crypto),           always()),
 *         required(choice(RelativeSlotNumber, TokenLabel), itemPresent(Crypto)),
 *         optional(Type,                                   itemPresent(DatabaseName)))
 * </pre>
 * A rule applies when its condition holds for the map. A parameter may be given only if a rule
 * that applies names it; a required rule that applies needs one of its parameters; a choice takes
 * at most one of its parameters. Every parameter given must have a value that its parser accepts.
 */
public final class ValidatorFactory {
	private ValidatorFactory() {
	}

	/**
	 * Something whose values can be checked and converted, such as a parameter.
	 */
	public interface Validatable {
		/**
		 * @param value the value to check, as given
		 * @return the value converted to its type
		 * @throws KeyManagerException if the value is not accepted
		 */
		Object validate(Object value) throws KeyManagerException;
	}

	/**
	 * Checks the parameters of a command.
	 */
	public interface Validator {
		/**
		 * @param map the parameters given
		 * @throws KeyManagerException with the reason INVALID_PARAMETER for a parameter that may not
		 *         be given, MISSING_PARAMETER for a required parameter that is missing, or the
		 *         parser's reason for a value that is not accepted
		 */
		void validate(ParameterMap map) throws KeyManagerException;
	}

	/**
	 * A condition on the parameters given, that decides whether a rule applies.
	 */
	public interface Condition {
		/**
		 * @param map the parameters given
		 * @return true if the condition holds
		 */
		boolean holds(ParameterMap map);
	}

	/**
	 * One or more parameters of which at most one may be given.
	 */
	public static final class ParameterChoice {
		private final List<Parameter> parameters;

		private ParameterChoice(Parameter... parameters) {
			this.parameters = Arrays.asList(parameters);
		}

		/**
		 * The parameters separated by " | ", for example "-db | -crypto".
		 */
		@Override
		public String toString() {
			StringBuilder text = new StringBuilder();
			for (Parameter parameter : parameters) {
				if (text.length() > 0) {
					text.append(" | "); //$NON-NLS-1$
				}
				text.append(parameter.toString());
			}
			return text.toString();
		}
	}

	/**
	 * A rule of a validator: a choice of parameters, whether one of them is required, and when
	 * the rule applies.
	 */
	public static final class ParameterRule {
		private final ParameterChoice choice;
		private final boolean required;
		private final Condition condition;

		private ParameterRule(ParameterChoice choice, boolean required, Condition condition) {
			this.choice = choice;
			this.required = required;
			this.condition = condition;
		}
	}

	/**
	 * @param rules the rules for the command's parameters; none for a command that takes no
	 *        parameters
	 * @return a validator that checks the rules
	 */
	public static Validator newValidator(ParameterRule... rules) {
		return new RuleValidator(rules);
	}

	/**
	 * @param parameter the parameter
	 * @param condition when the rule applies
	 * @return a rule that needs the parameter when the condition holds
	 */
	public static ParameterRule required(Parameter parameter, Condition condition) {
		return new ParameterRule(new ParameterChoice(parameter), true, condition);
	}

	/**
	 * @param choice the parameters
	 * @param condition when the rule applies
	 * @return a rule that needs exactly one of the parameters when the condition holds
	 */
	public static ParameterRule required(ParameterChoice choice, Condition condition) {
		return new ParameterRule(choice, true, condition);
	}

	/**
	 * @param parameter the parameter
	 * @param condition when the rule applies
	 * @return a rule that allows the parameter when the condition holds
	 */
	public static ParameterRule optional(Parameter parameter, Condition condition) {
		return new ParameterRule(new ParameterChoice(parameter), false, condition);
	}

	/**
	 * @param choice the parameters
	 * @param condition when the rule applies
	 * @return a rule that allows one of the parameters when the condition holds
	 */
	public static ParameterRule optional(ParameterChoice choice, Condition condition) {
		return new ParameterRule(choice, false, condition);
	}

	/**
	 * @param parameters the parameters to choose from
	 * @return a choice of which at most one parameter may be given
	 */
	public static ParameterChoice choice(Parameter... parameters) {
		return new ParameterChoice(parameters);
	}

	/**
	 * @return a condition that always holds
	 */
	public static Condition always() {
		return new Condition() {
			@Override
			public boolean holds(ParameterMap map) {
				return true;
			}
		};
	}

	/**
	 * @param parameter a parameter
	 * @return a condition that holds if the parameter is given
	 */
	public static Condition itemPresent(final Parameter parameter) {
		return new Condition() {
			@Override
			public boolean holds(ParameterMap map) {
				return map.containsKey(parameter);
			}
		};
	}

	/**
	 * @return a condition that holds if all the conditions hold
	 */
	public static Condition and(final Condition... conditions) {
		return new Condition() {
			@Override
			public boolean holds(ParameterMap map) {
				for (Condition condition : conditions) {
					if (!condition.holds(map)) {
						return false;
					}
				}
				return true;
			}
		};
	}

	/**
	 * @return a condition that holds if one of the conditions holds
	 */
	public static Condition or(final Condition... conditions) {
		return new Condition() {
			@Override
			public boolean holds(ParameterMap map) {
				for (Condition condition : conditions) {
					if (condition.holds(map)) {
						return true;
					}
				}
				return false;
			}
		};
	}

	/**
	 * @return a condition that holds if the condition does not hold
	 */
	public static Condition not(final Condition condition) {
		return new Condition() {
			@Override
			public boolean holds(ParameterMap map) {
				return !condition.holds(map);
			}
		};
	}

	private static class RuleValidator implements Validator {
		private final ParameterRule[] rules;

		RuleValidator(ParameterRule[] rules) {
			this.rules = rules;
		}

		/**
		 * The parameters given are checked in their declaration order: first that each may be
		 * given, then that each required rule is met, then the values. The values of -keyalg and
		 * -sig_alg are therefore checked before -size, whose accepted values depend on them.
		 */
		@Override
		public void validate(ParameterMap map) throws KeyManagerException {
			List<ParameterRule> applying = new ArrayList<ParameterRule>();
			for (ParameterRule rule : rules) {
				if (rule.condition.holds(map)) {
					applying.add(rule);
				}
			}

			for (Parameter given : map.keySet()) {
				if (!isAllowed(given, applying)) {
					throw new KeyManagerException(ExceptionReason.INVALID_PARAMETER, given.toString());
				}
			}

			for (ParameterRule rule : applying) {
				Parameter found = null;
				for (Parameter parameter : rule.choice.parameters) {
					if (map.containsKey(parameter)) {
						if (found != null) {
							throw new KeyManagerException(ExceptionReason.INVALID_PARAMETER, parameter.toString(), found.toString());
						}
						found = parameter;
					}
				}
				if (found == null && rule.required) {
					throw new KeyManagerException(ExceptionReason.MISSING_PARAMETER, rule.choice.toString());
				}
			}

			for (Parameter given : map.keySet()) {
				Object value = map.get(given);
				if (value != null) {
					given.validate(value);
				}
			}
		}

		private static boolean isAllowed(Parameter parameter, List<ParameterRule> applying) {
			for (ParameterRule rule : applying) {
				if (rule.choice.parameters.contains(parameter)) {
					return true;
				}
			}
			return false;
		}
	}
}
