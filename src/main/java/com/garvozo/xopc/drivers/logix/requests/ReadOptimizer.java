/*
 * Splits a list of Logix read items into three kinds of read requests and returns them in order:
 * whole-structure reads, whole-array reads and plain per-item reads. Items go through the phases
 * in turn, and each phase removes the items it claims from the caller's list, so that list must be
 * mutable and is changed on return. Structures are claimed first by findReadableStructures, using
 * the browse state's privilege violations as roots that may not be used. In each phase a BinPacker
 * groups tags or items, weighing them by encoded path size and expected response size, and each
 * group becomes one request.
 */
package com.garvozo.xopc.drivers.logix.requests;

import com.digitalpetri.enip.cip.epath.EPath;
import com.digitalpetri.enip.logix.structs.TemplateInstance;
import com.digitalpetri.enip.logix.structs.TemplateMember;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.xopc.drivers.logix.LogixDriver;
import com.garvozo.xopc.drivers.logix.browse.LogixBrowseState;
import com.garvozo.xopc.drivers.logix.tags.LogixAtomicTag;
import com.garvozo.xopc.drivers.logix.tags.LogixStructuredTag;
import com.garvozo.xopc.drivers.logix.tags.LogixTag;
import com.garvozo.xopc.drivers.logix.util.BinPacker;
import com.garvozo.xopc.drivers.logix.util.SymbolTypeUtil;

import io.netty.buffer.Unpooled;

import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

@SuppressWarnings("UnstableApiUsage")
public class ReadOptimizer {

  private final LoggerEx logger;
  private final LogixDriver driver;
  /**
   * Connection size in bytes. Every packer's limits are derived from it by subtracting 58.
   */
  private final int connectionSize;

  public ReadOptimizer(LogixDriver driver, int connectionSize) {
    this.driver = driver;
    this.connectionSize = connectionSize;

    // Adds the device name to the logging context so that trace and debug lines can be traced to
    // this connection.
    logger = LoggerEx.newBuilder()
        .mdcContext("device-name", driver.getDriverContext().getDeviceName())
        .build(String.format("drivers.LogixDriver.%s", getClass().getSimpleName()));
  }

  /**
   * Optimize the {@link LogixItem items} into {@link AbstractRequest requests}, which can selectively support tag
   * fragmentation for larger payloads.
   *
   * @param logixItems    the {@link LogixItem items} to optimize.
   * @param browseState   the {@link LogixBrowseState} to inspect.
   * @param rateNanos     the read rate in nanoseconds for the request to be made.
   * @return the optimized requests.
   */
  public List<AbstractRequest> optimize(List<LogixItem> logixItems, LogixBrowseState browseState, long rateNanos) {
    List<AbstractRequest> requests = Lists.newArrayList();

    var structuredItems = ArrayListMultimap.<LogixStructuredTag, LogixItem>create();

    // Copied into a new set before use, because findReadableStructures adds invalidated roots to
    // it; the browse state's own set stays unchanged.
    var privilegeViolations = browseState.attr(LogixBrowseState.PRIVILEGE_VIOLATIONS).get();
    findReadableStructures(browseState, logixItems, structuredItems, Sets.newHashSet(privilegeViolations));

    // The structure packer weighs each tag with the fragmented request weight. Its second limit is
    // twice the first, unlike the array and item packers, which use the same value for both.
    BinPacker<LogixStructuredTag> packer = new BinPacker<>(
        connectionSize - 58,
        (connectionSize - 58) * 2,
        this::readTagFragmentedRequestWeight,
        this::responseWeight
    );
    var packed = packer.pack(Lists.newArrayList(structuredItems.keySet()));

    for (List<LogixStructuredTag> tags : packed) {
      if (tags.isEmpty()) {
        continue;
      }

      Map<LogixTag, List<LogixItem>> map = Maps.newConcurrentMap();

      for (LogixStructuredTag tag : tags) {
        // Copies the list because Guava's multimap get returns a live view, not a separate list.
        List<LogixItem> items = Lists.newArrayList(structuredItems.get(tag));

        map.put(tag, items);
        logger.tracef("Structured items: %s -> %s", tag.getAddress(), items);
      }

      var request = new ReadStructuredTagsRequest(driver, browseState, map, rateNanos);
      requests.add(request);
    }

    logger.debugf(
        "Optimized %d structured tags into %d requests @ %sms",
        structuredItems.keySet().size(),
        packed.size(),
        TimeUnit.MILLISECONDS.convert(rateNanos, TimeUnit.NANOSECONDS)
    );

    // Second phase: items whose parent is an atomic or string-like array are read through the
    // parent array instead of element by element.
    var arrayItems = ArrayListMultimap.<LogixTag, LogixItem>create();

    // Items without a parent address are grouped under the empty string, and each group is then
    // resolved to its parent tag through the browse state.
    logixItems.stream()
        .collect(Collectors.groupingBy(item -> item.getTag().getParentAddress().orElse("")))
        .forEach((parentAddress, parentItems) ->
            browseState.tag(parentAddress).ifPresent(parentTag -> {
                boolean atomicOrString = parentTag instanceof LogixAtomicTag || isStringLikeTag(parentTag);

                if (atomicOrString) {
                    // Only a parent with at least one dimension and at most 65535 children
                    // qualifies; any other group stays in logixItems for the scalar phase.
                    if (parentTag.getDimensions().length > 0 && parentTag.getChildren().size() <= 65535) {
                        arrayItems.putAll(parentTag, parentItems);
                        // Removed so the scalar packer below does not read the same elements a
                        // second time.
                        logixItems.removeAll(parentItems);
                    }
                }
            })
        );

    BinPacker<LogixTag> arrayPacker = new BinPacker<>(
        connectionSize - 58,
        connectionSize - 58,
        this::readTagFragmentedRequestWeight,
        this::responseWeight
    );
    var packedArrays = arrayPacker.pack(List.copyOf(arrayItems.keySet()));

    packedArrays.forEach(packedTags -> {
        Map<LogixTag, List<LogixItem>> arrayTags = Maps.newConcurrentMap();

        for (LogixTag arrayTag : packedTags) {
            List<LogixItem> tagItems = Lists.newArrayList(arrayItems.get(arrayTag));

            arrayTags.put(arrayTag, tagItems);
            logger.tracef("Array items: %s -> %s", arrayTag.getAddress(), tagItems);
        }

        var arrayRequest = new ReadArrayTagsRequest(driver, arrayTags, rateNanos);
        requests.add(arrayRequest);
    });

    logger.debugf(
        "Optimized %d array tags into %d requests @ %sms",
        arrayItems.keySet().size(),
        packedArrays.size(),
        TimeUnit.MILLISECONDS.convert(rateNanos, TimeUnit.NANOSECONDS)
    );

    // Third phase: whatever is still in logixItems after both removals is packed item by item
    // using the plain, non-fragmented request weight.
    BinPacker<LogixItem> itemPacker = new BinPacker<>(
        connectionSize - 58,
        connectionSize - 58,
        this::readTagRequestWeight,
        this::responseWeight
    );
    var packedItems = itemPacker.pack(logixItems);

    for (List<LogixItem> items : packedItems) {
      if (items.isEmpty()) {
        continue;
      }

      items.forEach(item -> logger.tracef("Individual item: %s", item.getAddress()));

      requests.add(new ReadTagsRequest(driver, items, rateNanos));
    }

    logger.debugf(
        "Optimized %d scalar atomic tags into %d requests @ %sms",
        logixItems.size(),
        packedItems.size(),
        TimeUnit.MILLISECONDS.convert(rateNanos, TimeUnit.NANOSECONDS)
    );

    return requests;
  }

  /**
   * Finds the readable structures from the Logix items and sorts them into the supplied
   * {@code structuredItems}.
   *
   * @param browseState    the {@link LogixBrowseState} to inspect.
   * @param logixItems     the full list of the {@link LogixItem items} to sort through.
   * @param structuredItems the {@link ListMultimap readable structure} map to add into.
   * @param invalidRoots   the paths that were invalid as roots.
   */
  private void findReadableStructures(
    LogixBrowseState browseState,
    List<LogixItem> logixItems,
    ListMultimap<LogixStructuredTag, LogixItem> structuredItems,
    Set<String> invalidRoots
  ) {

    // Repeats until one pass invalidates no root. Each invalidated address joins invalidRoots, so
    // getValidRoot picks a deeper root for the affected items on the next pass.
    boolean rootsInvalidated;

    do {
      rootsInvalidated = false;
      ListMultimap<LogixStructuredTag, LogixItem> itemsByRoot = ArrayListMultimap.create();

      for (LogixItem item : logixItems) {
          // An item with no usable root is looked up under the empty address; the item is grouped
          // only when the lookup returns a structured tag.
          var rootAddress = getValidRoot(item.getAddress(), invalidRoots).orElse("");
        LogixTag rootTag = browseState.tag(rootAddress).orElse(null);

        if (rootTag instanceof LogixStructuredTag) {
          itemsByRoot.put((LogixStructuredTag) rootTag, item);
        }
      }

      for (LogixStructuredTag tag : itemsByRoot.keySet()) {
        logger.debugf("validating: %s", tag.getAddress());
        List<LogixItem> items = itemsByRoot.get(tag);
        TemplateInstance template = tag.getTemplate();

        // A root whose template, or any nested template, counts as reserved is never read whole.
        if (reserved(browseState, template)) {
          logger.tracef("invalidated (reserved): %s", tag.getAddress());
          invalidRoots.add(tag.getAddress());
          rootsInvalidated = true;
          continue;
        }

        if (!validateSize(template, items)) {
          logger.tracef("invalidated (size): %s", tag.getAddress());
          invalidRoots.add(tag.getAddress());
          rootsInvalidated = true;
          continue;
        }
        logger.tracef("valid root: %s", tag.getAddress());
        structuredItems.putAll(tag, items);
        // Claimed items leave logixItems, so later passes and the array and scalar phases never
        // see them.
        logixItems.removeAll(items);
      }
    } while (rootsInvalidated);
  }

  /**
   * Returns the shortest dotted prefix of the address that is not blacklisted. Example: "A.B.C"
   * with {"A"} gives "A.B". A "Program:" prefix is never a root by itself, so "Program:P.T.X"
   * first tries "Program:P.T". An address without dots is returned only if it is not blacklisted.
   */
  private Optional<String> getValidRoot(String address, Set<String> blackList) {
    List<String> components = Arrays.asList(address.split("\\."));

      if (components.isEmpty()) {
          return Optional.empty();
      }

      if (components.size() == 1) {
          return !blackList.contains(address) ? Optional.of(address) : Optional.empty();
      }

      if (components.get(0).startsWith("Program:")) {
          String program = components.get(0);
          StringBuilder builder = new StringBuilder(program);
          int i = 1;
          while (i < components.size()) {
              String nextRoot = builder.append(".").append(components.get(i)).toString();

              if (!blackList.contains(nextRoot)) {
                  return Optional.of(nextRoot);
              }
              i += 1;
          }
          return Optional.empty();
      }

      StringBuilder builder = new StringBuilder();

      for (int i = 0; i < components.size(); i++) {
          var component = components.get(i);

          if (i == 0) {
              builder.append(component);
          } else {
              builder.append(".").append(component);
          }

          String nextRoot = builder.toString();
          // If every prefix, including the full address, is blacklisted, the loop ends and no root
          // is returned.
          if (!blackList.contains(builder.toString())) {
              return Optional.of(nextRoot);
          }
      }
      return Optional.empty();
  }

  /**
   * Check if the template or any of its members are considered "reserved".
   *
   * @param template the {@link TemplateInstance template} to inspect.
   * @return true if the template or any of its descendants are reserved
   */
  private boolean reserved(LogixBrowseState browseState, TemplateInstance template) {
    return templateIsReserved(template) || anyMemberIsReserved(browseState, template);
  }

  /**
   * Check if the template is considered to be reserved.
   *
   * @param template the {@link TemplateInstance template} to inspect.
   * @return true if the template is reserved.
   */
  private boolean templateIsReserved(TemplateInstance template) {
    // A template with no members is judged only by its symbol type.
    boolean reserved = SymbolTypeUtil.reserved(template.getSymbolType());

    if (!template.getMembers().isEmpty()) {
      String firstMemberName = template.getMembers().get(0).getName();

      // Besides the symbol type, a template is treated as reserved when its name or its first
      // member's name starts with "__", or when the first member's name contains a colon.
      reserved |= template.getName().startsWith("__") ||
          firstMemberName.startsWith("__") ||
          firstMemberName.contains(":");
    }

    return reserved;
  }

  /**
   * Check if the template or any of its members are considered reserved.
   *
   * @param template the {@link TemplateInstance template} to inspect.
   * @return true if the template or any of its descendants are reserved.
   */
  private boolean anyMemberIsReserved(LogixBrowseState browseState, TemplateInstance template) {
    // Walks nested templates depth-first with an explicit stack. A structured member whose
    // template id is not in the browse state is skipped, not treated as reserved.
    Deque<TemplateInstance> stack = new LinkedList<>();
    stack.push(template);

    while (!stack.isEmpty()) {
      TemplateInstance t = stack.pop();
      if (templateIsReserved(t)) {
        return true;
      } else {
        for (TemplateMember member : t.getMembers()) {
          int type = member.getSymbolType();
          if (SymbolTypeUtil.isStructured(type)) {
            int templateId = SymbolTypeUtil.templateId(type);

            browseState.template(templateId).ifPresent(stack::push);
          } else if (SymbolTypeUtil.reserved(type)) {
            return true;
          }
        }
      }
    }

    return false;
  }

  /**
   * Accepts a root only if the items read from it cover at least 60% of the structure's bytes.
   * Example: for a 100-byte structure, items totalling 60 bytes pass and 59 bytes fail. Each
   * item's size is its value size times its element count.
   */
  private boolean validateSize(TemplateInstance template, Collection<LogixItem> items) {
    double individualSum = items.stream()
        .mapToInt(item -> {
          LogixTag tag = item.getTag();
          int valueSize = valueSize(tag);
            int[] dimensions = tag.getDimensions();

          // Following the structure size we also need to multiply
          // if it's an array
          if (dimensions != null && dimensions.length > 0) {
            // The element count is the product of all dimensions, for example dimensions [2, 5]
            // give 10.
            valueSize *= Arrays.stream(dimensions).reduce(1, (a, b) -> a * b);
          }

          return valueSize;
        })
        .sum();

    double templateSize = template.getAttributes().getStructureSize();

    return (individualSum / templateSize) >= 0.6;
  }

  /**
   * Gives the byte width for each atomic type code; unknown codes and tags that are neither atomic
   * nor structured count as 0, so they add nothing to sizes.
   */
  private int valueSize(LogixTag tag) {
    if (tag instanceof LogixAtomicTag) {
        return switch (tag.getTagType()) {
            case 193, 194, 198 -> 1;
            case 195, 199, 210 -> 2;
            case 196, 200, 202, 211, 214 -> 4;
            case 192, 197, 201, 203, 204, 215, 223 -> 8;
            default -> 0;
        };
    } else if (tag instanceof LogixStructuredTag) {
      // A structured tag counts as the full structure size from its template attributes.
      return ((LogixStructuredTag) tag).getTemplate().getAttributes().getStructureSize();
    } else {
      return 0;
    }
  }

  /**
   * The path is encoded into a throwaway buffer only to measure its byte length, which is then
   * added to six fixed bytes.
   */
  private int readTagRequestWeight(LogixItem item) {
    int pathSize = EPath.PaddedEPath.encode(item.getTag().getTagPath(), Unpooled.buffer()).readableBytes();

    return 4 + pathSize + 2;
  }

  private int readTagFragmentedRequestWeight(LogixTag tag) {
    int pathSize = EPath.PaddedEPath.encode(tag.getTagPath(), Unpooled.buffer()).readableBytes();

    // Four bytes larger than readTagRequestWeight for the same path.
    return 4 + pathSize + 2 + 4;
  }

  private int responseWeight(LogixItem item) {
    return responseWeight(item.getTag());
  }

  /**
   * Expected reply size: 6 fixed bytes, plus a 2-byte type field for atomic tags or 4 bytes
   * otherwise, plus the value bytes. Example: an atomic 4-byte array of 10 elements gives 6 + 2 +
   * 40 = 48.
   */
  private int responseWeight(LogixTag tag) {
    int typeIndicatorSize = tag instanceof LogixAtomicTag ? 2 : 4;
    int valueSize = valueSize(tag);
      int[] dimensions = tag.getDimensions();

    if (dimensions != null && dimensions.length > 0) {
      valueSize *= Arrays.stream(dimensions).reduce(1, (a, b) -> a * b);
    }

    return 6 + typeIndicatorSize + valueSize;
  }

  /**
   * Does this look like a string based on its template?
   *
   * @param tag the tag to check.
   * @return true if the tag looks like a string.
   */
  private boolean isStringLikeTag(LogixTag tag) {
    // Matches by member names only: exactly two members, the first named "LEN" and the second
    // "DATA". Non-structured tags are never string-like.
    if (tag instanceof LogixStructuredTag) {
      var structuredTag = (LogixStructuredTag) tag;
      var template = structuredTag.getTemplate();

      return template.getMembers().size() == 2 &&
          template.getMembers().get(0).getName().equals("LEN") &&
          template.getMembers().get(1).getName().equals("DATA");
    }

    return false;
  }
}
