<#ftl output_format="HTML">
<#-- Pieces shared by the sign-off mails (imported as "c"). Optional model values are guarded:
     a recipient who cannot read the artifact gets only its id and no sign-off. -->
<#function userName user="">
  <#if user?has_content><#return user.displayName!user.login></#if>
  <#return "Someone">
</#function>
<#function artifactName>
  <#return artifact.name!artifact.id>
</#function>
<#macro signoffRef>
<#if signoff??>the sign-off "${signoff.title!signoff.stepId}"<#else>a sign-off</#if></#macro>
<#macro artifactLink>
<#if ghUrl?has_content><a href="${ghUrl?remove_ending("/")}/artifact/${artifact.id?url('UTF-8')}">${artifactName()}</a><#else>${artifactName()}</#if></#macro>
<#macro footer>
<#if subscriptionReasonArtifact??>
<p>You receive this mail because you follow ${subscriptionReasonArtifact.name!subscriptionReasonArtifact.id}.</p>
</#if>
</#macro>
