/*
 * Builds and prints a dependency tree for a project, where each explicit or non-component
 * selection is the root of its own tree. run reads the --focus and --validate options, computes
 * selection, requirement and recommendation data into one TreeContext, then hangs every root under
 * a dummy node and recurses through buildNextLevel. The TreeContext.alreadyHit set is shared by
 * all roots, so a dependency expands only at its first placement in this depth-first build, and
 * later placements get a caret with no children. Once the tree is built, its nodes are printed in
 * the tree iterator's order by a RenderStrategy picked from the global colour setting. Both
 * renderers share the padding and issue helpers.
 */
package com.pelnelio.uc.cli.internal.cli;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.common.collect.Streams;
import com.pelnelio.java.utils.StreamUtils;
import com.pelnelio.ss.framework.uc.core.api.comp.ApiPartaker;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponentConfiguration;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProject;
import com.pelnelio.ss.framework.uc.core.api.rule.ApiId;
import com.pelnelio.ss.framework.uc.core.api.rule.ApiRule;
import com.pelnelio.ss.framework.uc.core.api.tree.NTreeMutable;
import com.pelnelio.ss.framework.uc.core.api.tree.TreeMutable;
import com.pelnelio.ss.framework.uc.core.api.validate.ApiValidationIssue;
import com.pelnelio.ss.framework.uc.core.api.validate.ComponentRule;
import com.pelnelio.ss.framework.uc.core.api.validate.UcApiUtils;
import com.pelnelio.ss.framework.uc.core.api.validate.UcApiValidator;
import com.pelnelio.uc.cli.interactive.common.CliGlobalState;
import com.pelnelio.uc.cli.interactive.common.CliOutput;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.eclipse.equinox.app.IApplication;
import org.jline.utils.AttributedStringBuilder;
import org.jline.utils.AttributedStyle;

/**
 * Produces a dependency tree for projects and their selections
 * <p>
 * Note that this is not a standard dependency tree; each explicit selection will be the root of its own tree.
 * <p>
 * The benefit is that this approximates the graph of the project rather than a tree. After a selection has been opened up, later appearances of it in the tree will not list its dependencies again.
 * <p>
 * Another benefit is that the dependencies are not blindly duplicated for components that are depended on by multiple components
 */
public class UcCliDependencyGraph extends UcCliProjectOperation
{

  @Override
  public String name()
  {
    return "graph";
  }

  @Override
  public String description()
  {
    return "Display a dependency tree that approximates the dependency graph of a project. "
        + "When a component first appears in the tree, its dependencies will be shown, and subsequent "
        + "appearences will not include them. "
        + "Particular attention can be called to component(s) with --focus and validation issues aligned with them with --validate";
  }

  @Override
  public int run(CommandLine programInput, IUcProject project, CliOutput feedback) throws ParseException, Exception
  {
    // This runs before any selection data is calculated, so the calculations below work on the
    // project after auto-selection.
    project.autoSelect();

    final RenderStrategy strat = pickStrategy(programInput);

    // read in input
    String rawFocus = programInput.getOptionValue(OPT_FOCUS);
    // The splitter trims entries and drops empty ones, so "a, b,,c" gives [a, b, c]. Each id's
    // position in this list later picks its colour or padding character. With no option the list
    // is empty, so no node is focused.
    List<String> focus = rawFocus != null ? CSV.splitToList(rawFocus) : Collections.emptyList();

    // This maps a partaker id to its issue messages, and a HashMultimap keeps one copy of a
    // repeated id and message pair. It stays empty unless --validate is given, so nodes then get
    // no issues.
    Multimap<String, String> failedComponentToMessage = HashMultimap.create();
    if (programInput.hasOption(OPT_VALIDATE))
    {
      for (ApiValidationIssue issue : StreamUtils.iterableOf(UcApiValidator.validate(project.ucFramework(), project)))
      {
        failedComponentToMessage.put(issue.partaker().id(), issue.message());
      }
    }

    // Dependency tree will be built top down, this gives us the top portion
    final UcApiUtils.SelectedWithApis selectionData = UcApiUtils.calculateSelected(project);

    // this gives us all the requirement data, to show the big picture
    final IUcComponentConfiguration.SplitSelection split = project.splitByExplicitImplicit(
        selectionData.everythingSelected());
    // The requirements are gathered from the truly selected partakers plus the project itself, so
    // requirements the project declares also show up as children.
    final ImmutableSetMultimap<ApiId, ComponentRule> totalRequired = UcApiUtils.totalRequired(
        Streams.concat(selectionData.trulySelected().stream(), Stream.of(project)).collect(Collectors.toList()),
        selectionData.totalApis());

    // One context is shared by the whole recursion. Its alreadyHit and recommended state is
    // therefore global across all roots, not per branch.
    final TreeContext context = new TreeContext(selectionData, totalRequired, focus, failedComponentToMessage);

    // find recommendations
    for (ApiPartaker sel : selectionData.everythingSelected())
    {
      // Only components carry recommendations, so other selected partakers add nothing here.
      if (!(sel instanceof IUcComponent)) continue;
      final IUcComponent comp = (IUcComponent) sel;
      // Recommendations are filtered against the set of all API ids that are present.
      final Stream<String> recedApis = UcApiUtils.satisfyConditionals(
          comp.recommendations().stream(), selectionData.totalApis().keySet());
      // The map is keyed by the recommended id and holds the ids of the components recommending
      // it. One id can gather several recommenders.
      recedApis.forEach(rec -> context.recommended.put(rec, comp.id()));

    }

    // The renderers turn the root's level of -1 into an empty string, so it prints no tree text.
    NTreeMutable mutable = new NTreeMutable<>(DUMMY); // dummy root

    // Each root goes into alreadyHit before its recursion, so a path that loops back to it shows a
    // caret instead of expanding again. A root always expands here, even if an earlier root's tree
    // already listed it.
    for (ApiPartaker partaker : Iterables.concat(split.explicitlySelected, split.nonComponentSelections)
    )
    {
      DisplayableNode explicitNode = new DisplayableNode(partaker.id(), 0);
      explicitNode.focus = intContains(partaker.id(), context.focused);
      context.alreadyHit.add(partaker.id());
      TreeMutable<DisplayableNode> explicit = mutable.add(explicitNode);
      buildNextLevel(explicit, 1, context, partaker);
    }

    mutable.iterator().forEachRemaining(node -> {
      feedback.out.println(strat.renderNode((DisplayableNode) node));
    });

    return IApplication.EXIT_OK;
  }

  /**
   * The choice rests only on the global colour flag.
   */
  private static RenderStrategy pickStrategy(CommandLine programInput)
  {
    if (CliGlobalState.isColour())
    {
      return Colour.INSTANCE;
    } else
    {
      return NoColour.INSTANCE;
    }
  }

  /**
   * Fills the children of parent with the partakers needed by onLevel, and recurses only into
   * partakers not yet placed anywhere. It also attaches validation issues to parent, so a node
   * gets issues only when it is expanded.
   */
  private static void buildNextLevel(TreeMutable<DisplayableNode> parent, int level, TreeContext context,
      ApiPartaker onLevel)
  {
    // These are the names on the path above this point, used to flag a child that depends back on
    // one of them.
    final Set<String> allParents = parent.parents().map(n -> n.get().name).collect(Collectors.toSet());

    ImmutableSetMultimap<ApiPartaker, ApiRule> who = UcApiUtils.whoIsNeeded(onLevel, context.selectionData.totalApis(),
        context.totalRequired);
    String parentName = parent.get().name;
    if (context.componentToValidationIssue.containsKey(parentName))
    {
      parent.get().issues = context.componentToValidationIssue.get(parentName).stream().sorted().collect(
          Collectors.toList());
    }

    // build child
    for (ApiPartaker next : who.keySet())
    {
      String nextName = next.id();
      DisplayableNode node = new DisplayableNode(nextName, level);
      // Set.add returns false for an id that is already placed. That repeat gets a caret and is
      // not expanded, which also keeps cycles from recursing forever.
      boolean newComponent = context.alreadyHit.add(nextName);
      if (!newComponent)
      {
        node.showCaret = true;
      }
      // A cycle is flagged only for a name that also appears among the ancestors. A repeat from
      // another branch only gets the caret.
      if (allParents.contains(nextName))
      {
        node.cycle = true;
      }
      final Collection<ApiRule> satisfiers = who.get(next);
      // This lists the API ids through which the child meets the requirements, leaving out rules
      // whose API id is the child's own id. For example, a component "uart" that satisfies the API
      // "serial" shows (serial).
      for (ApiRule rule : satisfiers)
      {
        String ruleId = rule.getApi().id();
        if (!nextName.equals(ruleId))
        {
          node.provides.add(ruleId);
        }
      }
      node.focus = intContains(nextName, context.focused);
      if (context.recommended.containsKey(nextName))
      {
        // Several recommenders are joined into one string, such as "a, b".
        node.recommended = context.recommended.get(nextName).stream().collect(Collectors.joining(", "));
      }
      TreeMutable<DisplayableNode> child = parent.add(node);
      if (newComponent)
      {
        buildNextLevel(child, level + 1, context, next);
      }
    }
  }

  /**
   * Returns the index of the first entry equal to name, or -1 if there is none. For example, with
   * focus [x, y], "y" gives 1 and "z" gives -1.
   */
  private static int intContains(String name, List<String> focus)
  {
    int i = -1;
    int index = 0;
    for (String f : focus)
    {
      if (name.equals(f))
      {
        i = index;
        break;
      }
      index++;
    }
    return i;
  }

  /**
   * Holds the state shared by every buildNextLevel call for one run.
   */
  private static final class TreeContext
  {
    /**
     * Holds the ids already placed in the tree. The first placement of an id is the only one that
     * expands it.
     */
    final Set<String> alreadyHit = new HashSet<>();
    final UcApiUtils.SelectedWithApis selectionData;
    final ImmutableSetMultimap<ApiId, ComponentRule> totalRequired;
    final List<String> focused;
    final Multimap<String, String> componentToValidationIssue;
    /**
     * Maps a recommended component id to the ids of the components recommending it.
     */
    final Multimap<String, String> recommended = HashMultimap.create();

    TreeContext(UcApiUtils.SelectedWithApis selDat, ImmutableSetMultimap<ApiId, ComponentRule> req,
        List<String> focused, Multimap<String, String> componentToValidationIssue)
    {
      super();
      this.selectionData = selDat;
      this.totalRequired = req;
      this.focused = focused;
      this.componentToValidationIssue = componentToValidationIssue;
    }

  }

  /**
   * Holds the render data for one tree line. focus is -1 when the node is not focused, and
   * otherwise its index in the focus list.
   */
  private static final class DisplayableNode
  {
    final String name;
    final int level;
    boolean showCaret;
    boolean cycle;
    int focus;
    List<String> provides = new ArrayList<>();
    List<String> issues = new ArrayList<>();
    String recommended;

    DisplayableNode(String name, int level)
    {
      this.name = name;
      this.level = level;
    }
  }

  /**
   * Indents two characters per level, and adds "- " below the roots. Without colour, a focused
   * node's padding uses its focus character: level 2 with focus 1 gives "****- ", and focus 8
   * wraps to 8 % 7 = 1, which is "*" again. In colour mode the focus is shown by colour, so spaces
   * are used.
   */
  private static String computePadding(DisplayableNode node, boolean colour)
  {
    String paddingChar;
    if (colour || node.focus < 0)
    {
      paddingChar = " ";
    } else
    {
      paddingChar = CHAR_MATCH[node.focus % CHAR_MATCH.length];
    }

    return Strings.repeat(paddingChar, node.level * 2) + (node.level == 0 ? "" : "- ");
  }

  /**
   * Puts each issue on its own line, prefixed by the padding and " ! ". Issues [x, y] give a line
   * break, the padding, " ! x", then a line break, the padding, " ! y". Caret nodes and nodes
   * without issues give an empty string.
   */
  private static String computeIssues(String padding, DisplayableNode node)
  {
    if (!node.showCaret && !node.issues.isEmpty())
    {
      String issuePadding = System.lineSeparator() + padding + " ! ";
      return node.issues.stream().collect(Collectors.joining(issuePadding, issuePadding, ""));
    }
    return "";
  }

  @Override
  public void addGenerationOptions(Options cOptions)
  {
    super.addGenerationOptions(cOptions);
    cOptions.addOption(
        OPT_VALIDATE, OPT_VALIDATE_LONG, false,
        "Also perform project validation. Components that spawned validation issues will be in red (or marked with * for non-colour consoles) along with a description below what the issue is.");
    cOptions.addOption(OPT_FOCUS, OPT_FOCUS_LONG, true,
        "Accepts a comma separated list of component ids (or just one) that should be focused on. Depending on the colour capabilities of the system, attention will be drawn to wherever these components appear in the dependency tree");
  }

  /**
   * A focus index picks its entry modulo 5, so a sixth focused id reuses cyan.
   */
  static final int[] COLOUR_MATCH = new int[]
  { AttributedStyle.CYAN, AttributedStyle.YELLOW, AttributedStyle.BLUE, AttributedStyle.GREEN, AttributedStyle.MAGENTA };

  /**
   * A focus index picks its entry modulo 7 when padding without colour.
   */
  static final String[] CHAR_MATCH = new String[]
  { "+", "*", "@", "#", "=", ".", "~" };

  /** Dummy root that will be used to form a common ancestor of all the actual explicit selections */
  private static final DisplayableNode DUMMY = new DisplayableNode("", -1);

// == Helpers ========================================================================================================
  private static Splitter CSV = Splitter.on(',').omitEmptyStrings().trimResults();

  private static final String OPT_VALIDATE = "val";

  private static final String OPT_VALIDATE_LONG = "validate";

  private static final String OPT_FOCUS = "foc";

  private static final String OPT_FOCUS_LONG = "focus";

  // == Nested =========================================================================================================
  private interface RenderStrategy
  {
    String renderNode(DisplayableNode node);
  }

  private enum Colour implements RenderStrategy
  {
    INSTANCE;

    @Override
    public String renderNode(DisplayableNode node)
    {
      // A negative level marks the dummy root, which prints nothing.
      if (node.level < 0)
      {
        return "";
      }
      String padding = computePadding(node, true);
      String caret = node.showCaret ? " ^ " : " ";
      String cycle = node.cycle
          ? new AttributedStringBuilder().style(AttributedStyle.DEFAULT.foreground(AttributedStyle.GREEN)).append("[Cycle]").toAnsi()
          : "";
      String rec = node.recommended == null
          ? ""
          : new AttributedStringBuilder().style(AttributedStyle.DEFAULT.foreground(AttributedStyle.YELLOW))
              .append(" Recommended! (" + node.recommended + ")").toAnsi();
      String nodeName = node.focus < 0
          ? node.name
          : new AttributedStringBuilder()
              .style(AttributedStyle.DEFAULT.foreground(UcCliDependencyGraph.COLOUR_MATCH[node.focus
                  % UcCliDependencyGraph.COLOUR_MATCH.length]))
              .append(node.name).toAnsi();

      // The red style is applied even when computeIssues returns an empty string.
      String issues = new AttributedStringBuilder().style(AttributedStyle.DEFAULT.foreground(AttributedStyle.RED)).append(
          computeIssues(padding, node)).toAnsi();
      // The line is built from the padding, the name, a caret or a space, the provided APIs in
      // parentheses, then the cycle, recommendation and issue parts.
      return padding + nodeName + caret
          + (node.provides.isEmpty()
              ? ""
              : new AttributedStringBuilder().style(AttributedStyle.DEFAULT.foreground(AttributedStyle.MAGENTA))
                  .append(node.provides.stream().collect(Collectors.joining(", ", "(", ")"))).toAnsi())
          + cycle + rec + issues;
    }

  }

  private enum NoColour implements RenderStrategy
  {
    INSTANCE;

    @Override
    public String renderNode(DisplayableNode node)
    {
      if (node.level < 0)
      {
        return "";
      }
      String padding = computePadding(node, false);
      String caret = node.showCaret ? " ^ " : " ";
      String cycle = node.cycle ? "[Cycle]" : "";
      String rec = node.recommended == null ? "" : " Recommended! (" + node.recommended + ")";
      String issues = computeIssues(padding, node);
      // Without colour, issues need a text marker, so a label goes in front of the issue lines.
      if (!Strings.isNullOrEmpty(issues))
      {
        issues = " ! Issues detected: " + issues;
      }

      return padding + node.name + caret + (node.provides.isEmpty()
          ? ""
          : node.provides.stream().collect(Collectors.joining(", ", "(", ")"))) + cycle + rec
          + issues;
    }

  }

}
