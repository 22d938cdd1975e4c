/*
 * Wraps one example project loaded without a connection from its .slcp file and reports its
 * metadata and its part, board, toolchain and IDE compatibility strings. The constructor reads the
 * packaged compatibility settings from the parent's example definition. When the parent does not
 * calculate compatibility, part and board compatibility return those packaged values. Otherwise
 * the framework's board components are filtered in parallel on the supplied pool, first against
 * the packaged settings and then by validating each board with the project's own selection.
 * Results are memoized in lazy fields and in concurrent maps keyed by component-id sets; IDE
 * compatibility builds on the computed boards and on toolchain compatibility.
 */
package com.pelnelio.uc.cli.internal.model;

import com.google.common.collect.Streams;
import com.pelnelio.java.utils.Pair;
import com.pelnelio.java.utils.TemporaryFile;
import com.pelnelio.java.utils.TextUtils;
import com.pelnelio.java.utils.log.Log;
import com.pelnelio.ss.framework.project.api.core.type.IProjectTypeInfo;
import com.pelnelio.ss.framework.project.api.core.utils.ProjectUtils;
import com.pelnelio.ss.framework.uc.api.project.UcProjectUtils;
import com.pelnelio.ss.framework.uc.core.api.IConditional;
import com.pelnelio.ss.framework.uc.core.api.comp.ComponentQuality;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;
import com.pelnelio.ss.framework.uc.core.api.context.IUcContext;
import com.pelnelio.ss.framework.uc.core.api.meta.IMetaParseEngine;
import com.pelnelio.ss.framework.uc.core.api.meta.ParseIssue;
import com.pelnelio.ss.framework.uc.core.api.meta.SourceFile;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProject;
import com.pelnelio.ss.framework.uc.core.api.project.state.IUcProjectState;
import com.pelnelio.ss.framework.uc.core.api.project.state.UcHardware;
import com.pelnelio.ss.framework.uc.core.api.projectfilter.IProjectFilters;
import com.pelnelio.ss.framework.uc.core.api.rule.ApiId;
import com.pelnelio.ss.framework.uc.core.api.validate.UcApiUtils;
import com.pelnelio.ss.framework.uc.core.api.validate.UcApiValidator;
import com.pelnelio.ss.framework.uc.core.api.validate.ValidationContext;
import com.pelnelio.ss.framework.uc.core.internal.context.UcContext;
import com.pelnelio.ss.platform.api.content.board.core.Board;
import com.pelnelio.ss.platform.api.content.board.core.IBoardDescriptor;
import com.pelnelio.ss.platform.api.content.part.core.IPartDescriptor;
import com.pelnelio.ss.platform.api.content.part.core.Part;
import com.pelnelio.ss.platform.api.descriptor.core.compatibility.Compatibility;
import com.pelnelio.ss.platform.api.descriptor.core.compatibility.ICompatibilityQuery;
import com.pelnelio.ss.platform.api.descriptor.core.hardware.IHardwareContext;
import com.pelnelio.ss.platform.api.descriptor.core.model.MDescriptor;
import com.pelnelio.ss.platform.api.descriptor.core.type.CoreTypes;

import java.io.File;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class UcExampleProjectResult implements IUcExampleResult
{
	/**
	 * Returned by packaged() when no project was loaded, so it also becomes the key into the
	 * parent's packaged board cache for such results.
	 */
	public static final String	ERROR_STR				= "Project loading failures";
	/**
	 * Prefix of provided API ids that name a device family; getPartFamily strips it, so
	 * "device_family_abc" yields "abc".
	 */
	private static final String	DEVICE_FAMILY_PROVIDES	= "device_family_";
	
	/**
	 * Added to IDE compatibility unless the allowed core architecture is "HOST".
	 */
	private static final String SIMPLICITY_IDE_ID = "simplicity-ide";
	
	private final UcExampleResults parent;
	private final File				slcpFile;
	private final IUcProject		project;
	private final IMetaParseEngine	engine;
	
	/**
	 * Packaged settings taken from the example definition for this project's packaged name; they
	 * are empty, or false for ignoreRevisions, when the parent has no definition.
	 */
	private final String				pkgBoardCompat;
	private final String				pkgPartCompat;
	private final Collection<String>	pkgRequiredProvides;
	private final Collection<String>	pkgRestrictProvides;
	private final boolean ignoreRevisions;
	
	private final ExecutorService	threadEngine;
	
	/**
	 * Boards that passed both the packaged filter and validation; null until getComputedBoardComps
	 * first runs.
	 */
	private Collection<IUcComponent>	computedBoardComps;
	
	/**
	 * Lazy results where null means not yet computed; ideCompat stays null after a failure, so the
	 * next call tries again.
	 */
	private String				partCompat;
	private String				boardCompat;
	private String				toolchainCompat;
	private String				ideCompat;
	private String projectFilters;
	
	/**
	 * Loads the project together with its parse engine, which later supplies warnings() and
	 * errors().
	 */
	public static UcExampleProjectResult create(UcExampleResults parent, File slcpFile, ExecutorService threadPool)
	{
		Pair<IUcProject, IMetaParseEngine> result = UcProjectUtils.loadUnconnectedProject(parent.framework(), slcpFile);
		return new UcExampleProjectResult(parent, slcpFile, result.first, result.second, threadPool);
	}
	
	/**
	 * Both caches are filled from pool threads, hence concurrent maps; keys are id sets, so equal
	 * sets share an entry whatever order they were built in.
	 */
	private final Map<Set<String>, UcApiUtils.SelectedWithApis>	selectedWithApisMap	= new ConcurrentHashMap<>();
	private final Map<Set<String>, Boolean>						boardCompatibleMap	= new ConcurrentHashMap<>();

	public UcExampleProjectResult(UcExampleResults parent, File slcpFile, IUcProject proj, IMetaParseEngine engine, ExecutorService threadEngine)
	{
		this.parent = parent;
		this.slcpFile = slcpFile;
		this.project = proj;
		this.engine = engine;
		this.threadEngine = threadEngine;
		// project must be assigned before this point because packaged() reads it to pick the
		// definition's entries.
		UcExampleDefinition exampleDef = parent.exampleDefinition();
		pkgBoardCompat = exampleDef == null ? "" : exampleDef.boardCompat(packaged());
		pkgPartCompat = exampleDef == null ? "" : exampleDef.partCompat(packaged());
		pkgRequiredProvides = exampleDef == null ? Collections.emptySet() : exampleDef.requiredProvides(packaged());
		pkgRestrictProvides = exampleDef == null ? Collections.emptySet() : exampleDef.restrictProvides(packaged());
		ignoreRevisions = exampleDef == null ? false : exampleDef.ignoreRevisions(packaged());
	}
	
	public File slcpFile()
	{
		return slcpFile;
	}
	
	public IUcProject project()
	{
		return project;
	}

	@Override
	public String name()
	{
		return project().id();
	}

	@Override
	public String title()
	{
		return "Project";
	}
	
	@Override
	public boolean isValid()
	{
		if (project() != null)
		{
			return true;
		}
		return false;
	}
	
	@Override
	public File file()
	{
		return slcpFile();
	}

	@Override
	public List<ParseIssue> warnings()
	{
		// Returns an empty immutable list when the engine reports no warnings; otherwise it copies
		// the engine's stream into a new list.
		if (!engine.hasWarnings())
		{
			return List.of();
		}
		return engine.warnings().collect(Collectors.toList());
	}

	@Override
	public List<ParseIssue> errors()
	{
		if (!engine.hasError())
		{
			return List.of();
		}
		return engine.errors().collect(Collectors.toList());
	}

	@Override 
	public String packaged()
	{
		return project == null ? ERROR_STR : project.packagedAs();
	}

	@Override 
	public ComponentQuality quality()
	{
		return project == null ? ComponentQuality.UNKNOWN : project.quality();
	}

	@Override 
	public String description()
	{
		return project == null ? "" : project.description();
	}
	
	@Override 
	public String category()
	{
		return project == null ? "" : project.category();
	}

	@Override
	public List<SourceFile> readmeFiles()
	{
		return project == null ? List.of() : project.readmeFiles();
	}

	@Override
	public String projectFilters()
	{
		// Computed once: all filter paths of the project, stringized as a string list.
		if (projectFilters == null)
		{
			IProjectFilters filters = project().projectFilters();
			projectFilters = CoreTypes.STRING_LIST.stringize(filters.getAllProjectFilterPaths());
		}
		
		return projectFilters;
	}

	@Override
	public MDescriptor createTemplate(Path templFile)
	{
		// The parent builds the descriptor; name and label are then overwritten with the project's
		// id and label.
		MDescriptor mdesc = parent.createTemplate(templFile, this);
		mdesc.setName(project().id());
		mdesc.setLabel(project().label());
		return mdesc;
	}


	@Override
	public String partCompat()
	{
		if (!parent.calculateCompatibility())
		{
			return pkgPartCompat;
		}
		
		if (partCompat == null)
		{
			// Each computed board's device family is turned into a pattern, deduplicated and
			// sorted, so families "x" and "y" give ".*x.* .*y.*"; with no boards the result is an
			// empty string.
			partCompat = getComputedBoardComps().stream()
				.map(this::getPartFamily)
				.filter(Objects::nonNull)
				.distinct()
				.map(family->".*" + family + ".*")
				.sorted()
				.collect(Collectors.joining(" "));
		}
		return partCompat;
	}

	@Override
	public String boardCompat()
	{
		if (!parent.calculateCompatibility())
		{
			return pkgBoardCompat;
		}
			
		if (boardCompat == null)
		{
			// Boards tagged hardware:fake_hardware are left out, and with ignoreRevisions the
			// revision-less id is used instead of the full hardware id.
			boardCompat = getComputedBoardComps().stream()
				.filter(c -> !c.tags().contains("hardware:fake_hardware"))
				.map(ignoreRevisions ? UcHardware.board()::unrevisionedBoardId : UcHardware.board()::toHardwareId)
				.sorted()
				.collect(Collectors.joining(" "));
		}
		return boardCompat;
	}
	
	@Override
	public String ideCompatibility()
	{
		if (ideCompat == null)
		{
			// The disconnected context and the temporary generation directory are both closed at
			// the end; any exception is logged and the method returns null.
			try(UcContext context = UcContext.disconnected(parent.sdk()))
			{
				try(TemporaryFile genDir = TemporaryFile.directory("examples_gen"))
				{
					IUcProjectState projState = context.projectState();
					IUcProjectState.IHardwareSetter hardware = projState.hardware();
					
					if (parent.calculateCompatibility() && !getComputedBoardComps().isEmpty())
					{
						// Prefers the first board that is not fake hardware and falls back to the
						// first board; the computed set has no defined order, so "first" is
						// whatever iteration yields.
						String boardCompId = getComputedBoardComps().stream()
							.filter(c -> !c.tags().contains("hardware:fake_hardware"))
							.findFirst()
							.orElseGet(() -> getComputedBoardComps().iterator().next())
							.id();
						Optional<IUcComponent> boardComp = project.ucFramework().findComponent(boardCompId);
						boardComp.map(UcHardware.board()::resolveHardwareId).ifPresent(s->hardware.setBoardIds(s));
						// The part comes from the board's resolved selection; when none is found
						// the Optional is empty and no part id is set.
						boardComp.map(this::getPartComponent).map(UcHardware.part()::resolveHardwareId).ifPresent(hardware::setPartId);
					}
					
					// apply() commits board, part and toolchains before the generation directory
					// is set and compatible project types are queried.
					hardware.setToolchainCompat(TextUtils.splitByCharacterToList(toolchainCompat(), ' ')).apply();
					projState.setGenerationDirectory(genDir.path());
					
					// Types without an IProjectTypeInfo adapter are dropped; the TreeSet sorts and
					// deduplicates the ids, so the joined string is stable.
					Collection<String> compatList = projState.compatibleProjectTypes().stream()
						.map(p->p.getAdapter(IProjectTypeInfo.class))
						.filter(Objects::nonNull)
						.map(IProjectTypeInfo::ideCompatibilityId)
						.collect(Collectors.toCollection(TreeSet::new));

					if (isStudioIdeCompatible(context, projState))
					{
						compatList.add(SIMPLICITY_IDE_ID);
						// A makefile compatibility id also makes the generic template compatible
						if (compatList.contains(ProjectUtils.getMakefileIdeCompatibilityId()))
						{
							compatList.add(ProjectUtils.getGenericTemplateCompatibilityId());
						}
					}

					ideCompat = TextUtils.catenateStrings(compatList, " ");
				}
			}
			catch (Exception e)
			{
				Log.error(e.getMessage(), e);
			}
		}
		
		return ideCompat;
		
	}

	/**
	 * Rejects only when the allowed core architecture is exactly "HOST"; any other value,
	 * including null, is accepted.
	 */
	private boolean isStudioIdeCompatible(IUcContext context, IUcProjectState state)
	{
		// Must not be host architecture
		if("HOST".equals(state.getAllowedCoreArchitecture()))
		{
			return false;
		}

		return true;
	}

	@Override
	public String toolchainCompat()
	{
		if (toolchainCompat == null)
		{	
			// Starts from every toolchain component known to the framework.
			Stream<String>tcComps = UcHardware.toolchain().findAllComponents(project.ucFramework()).stream();
			if (parent.calculateCompatibility() && !getComputedBoardComps().isEmpty())
			{
				String boardComp = getComputedBoardComps().iterator().next().id();
				// Keeps only toolchains that validate together with a single board, the first one
				// the computed set yields.
				tcComps = tcComps.filter(t->isCompatible(Set.of(t, boardComp)));
			}
			
			// Ids that no longer resolve to a component are dropped before mapping to sorted,
			// space-joined hardware ids.
			toolchainCompat = tcComps
				.map(project.ucFramework()::findComponent)
				.filter(Optional::isPresent)
				.map(Optional::get)
				.map(UcHardware.toolchain()::toHardwareId)
				.sorted()
				.collect(Collectors.joining(" "));
		}
		return toolchainCompat;
	}
	
	private Collection<IUcComponent> getComputedBoardComps()
	{
		if (computedBoardComps != null)
		{
			return computedBoardComps;
		}
		// Validates each packaged board in parallel; compatibleOrNull returns null for failing
		// boards, and threadOperations drops those.
		computedBoardComps = threadOperations(getComputedPkgBoardComps(), this::compatibleOrNull)
			.collect(Collectors.toSet());
		
		return computedBoardComps;
	}
	
	private Set<IUcComponent> getComputedPkgBoardComps()
	{
		// Only compute based on the packaged components
		return parent.pkgBoardComps().computeIfAbsent(packaged(), this::loadPkgBoardComp);
	}
	
	private Set<IUcComponent> loadPkgBoardComp(String pkg)
	{
		// Queries are built from the packaged compatibility grammar strings and shared by every
		// board task.
		ICompatibilityQuery<IBoardDescriptor> boardQuery = Compatibility.fromGrammarString(Board.manager(), pkgBoardCompat);
		ICompatibilityQuery<IPartDescriptor> partQuery = Compatibility.fromGrammarString(Part.manager(), pkgPartCompat);
		List<String> boardComps = UcHardware.board().findAllComponents(project.ucFramework());
		
		// The TreeSet uses comparePkgBoardComps, so with ignoreRevisions two revisions of one
		// board collapse into the entry added first in input order.
		return threadOperations(boardComps, b->filterPkgCompatibleBoard(b, boardQuery, partQuery))
			.collect(Collectors.toCollection(()->new TreeSet<>(this::comparePkgBoardComps)));
	}
	
	/**
	 * Submits every entry before waiting on any, so they run in parallel. Results come back in
	 * input order. An entry whose task returns null, fails or is interrupted is dropped after
	 * logging; an interrupt also sets the interrupt flag.
	 */
	private <E, T> Stream<T> threadOperations(Collection<E> entries, Function<E, T> func)
	{
		List<Future<T>> operations = entries.stream()
			.map(e->threadEngine.submit(()->func.apply(e)))
			.collect(Collectors.toList());
		
		// The returned stream is lazy, so each get() blocks only as the caller consumes it, after
		// all tasks have already been submitted.
		return operations.stream()
			.map(future->
			{
				try
				{
					return future.get();
				}
				catch (InterruptedException e)
				{
					Log.error(e);
					Thread.currentThread().interrupt();
					return null;
				}
				catch (ExecutionException e)
				{
					Log.error(e);
					return null;
				}
			})
			.filter(Objects::nonNull);
	}
	
	private IUcComponent filterPkgCompatibleBoard(String boardId, ICompatibilityQuery<IBoardDescriptor> boardQuery, ICompatibilityQuery<IPartDescriptor> partQuery)
	{
		// A board id that no longer resolves to a component is rejected.
		IUcComponent board = project.ucFramework().findComponent(boardId).orElse(null);
		if (board == null)
		{
			return null;
		}
		
		boolean preFilter;
		// Provides lists, when either is set, replace the hardware descriptor check entirely.
		if (pkgRequiredProvides.isEmpty() && pkgRestrictProvides.isEmpty())
		{
			preFilter = filterByStudioHardware(boardQuery, partQuery, board);
		}
		else
		{
			preFilter = filterByProvides(board);
		}
		
		if (!preFilter)
		{
			return null;
		}
		
		// Even a board that passes the pre-filter is rejected unless its resolved APIs include a
		// non-empty device family.
		if (TextUtils.hasContent(getPartFamily(board)))
		{
			return board;
		}
		
		return null;
	}
	
	/**
	 * Orders by full id, or by revision-less id when ignoreRevisions is set; equal keys compare as
	 * 0, which makes the TreeSet keep one of them.
	 */
	private int comparePkgBoardComps(IUcComponent c1, IUcComponent c2)
	{
		if (!ignoreRevisions)
		{
			return c1.id().compareTo(c2.id());
		}
		return UcHardware.board().unrevisionedBoardId(c1).compareTo(UcHardware.board().unrevisionedBoardId(c2));
	}
	
	// Filters on the hardware declared for the component; components without declared boards are accepted.
	private boolean filterByStudioHardware(ICompatibilityQuery<IBoardDescriptor> boardQuery, ICompatibilityQuery<IPartDescriptor> partQuery, IUcComponent comp)
	{
		IHardwareContext hwcontext = UcHardware.findHardware(comp).hwcontext;
		if (hwcontext.isEmpty())
		{
			return true;
		}	
		IBoardDescriptor[] boards = hwcontext.getHardware(IBoardDescriptor.class);
		if (boards.length == 0)
		{
			// Only a part is defined, so the component is accepted
			return true;
		}
		
		return isDescriptorCompatible(boards, boardQuery, partQuery);
	}
	
	/**
	 * True when at least one board matching the board query allows at least one part id matching
	 * the part query.
	 */
	private boolean isDescriptorCompatible(IBoardDescriptor[] boards, ICompatibilityQuery<IBoardDescriptor> boardQuery, ICompatibilityQuery<IPartDescriptor> partQuery)
	{
		return Stream.of(boards)
			.filter(boardQuery::isCompatibleWith)
			.map(IBoardDescriptor::getAllowedPartIds)
			.flatMap(partIds->Stream.of(partIds))
			.anyMatch(partQuery::isCompatibleWith);
	}
	
	private boolean filterByProvides(IUcComponent comp)
	{
		// Provides only support
		Set<String> realApis = loadSelectedWithApis(comp.id()).totalApis().keySet().stream()
			.map(ApiId::id)
			.collect(Collectors.toSet());
		// At least one required id must be present, not all of them: required {a, b} with provided
		// {b} passes.
		if (!pkgRequiredProvides.isEmpty() && pkgRequiredProvides.stream().noneMatch(realApis::contains))
		{
			return false;
		}
		// Any restricted id among the provided ones rejects the board.
		if (!pkgRestrictProvides.isEmpty() && pkgRestrictProvides.stream().anyMatch(realApis::contains))
		{
			return false;
		}
		
		return true;
	}
	
	private IUcComponent getPartComponent(IUcComponent board)
	{
		UcApiUtils.SelectedWithApis result = loadSelectedWithApis(board.id());
		Collection<IUcComponent> parts = UcHardware.part().filterToComponents(result.trulySelected());
		// Takes the first truly selected part component, or null when the resolved selection has
		// none.
		return parts.isEmpty() ? null : parts.iterator().next();
	}
	
	private String getPartFamily(IUcComponent comp)
	{
		UcApiUtils.SelectedWithApis result = loadSelectedWithApis(comp.id());
		// Of several device families the longest wins, so "ab" and "abc" give "abc"; on equal
		// length the later one in stream order wins, and null means no family.
		return result.totalApis().keys().stream()
			.map(ApiId::id)
			.filter(id->id.startsWith(DEVICE_FAMILY_PROVIDES))
			.map(id-> id.substring(DEVICE_FAMILY_PROVIDES.length()))
			.distinct()
			.reduce((longest, family)->longest.length() > family.length() ? longest : family)
			.orElse(null);
	}
	
	private IUcComponent compatibleOrNull(IUcComponent boardComponent)
	{
		return isCompatible(Set.of(boardComponent.id())) ? boardComponent : null;
	}
	
	private boolean isCompatible(Set<String> components)
	{
		// Compatible means the validator finds no issue in everything selected after resolution;
		// the answer is cached per id set.
		return boardCompatibleMap.computeIfAbsent(components, c->
		{
			UcApiUtils.SelectedWithApis result = loadSelectedWithApis(c);
			return UcApiValidator.validate(ValidationContext.fromSelected(result.everythingSelected()))
				.findAny().isPresent() == false;

		});
	}
	
	private UcApiUtils.SelectedWithApis loadSelectedWithApis(String boardComponent)
	{
		return loadSelectedWithApis(Set.of(boardComponent));
	}
	
	private UcApiUtils.SelectedWithApis loadSelectedWithApis(Set<String> components)
	{
		return selectedWithApisMap.computeIfAbsent(components, c->
		{
			// The project's selected components are joined by the given ids as unconditional
			// entries, and duplicates are removed before resolution.
			Stream<IConditional<String>> componentStream = Streams.concat(
				project.selectedComponents(),
				c.stream().map(IConditional::unconditional)).distinct();
			return UcApiUtils.calculateAllRequiredComponents(project, componentStream, project.ucFramework());
		});
	}
}
