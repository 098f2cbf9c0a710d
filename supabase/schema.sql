-- GoldClock business backend: the PostgreSQL 15 schema behind the app's Supabase calls
-- (business/supabase/GC*Row.kt, business/service/*). Tables and columns carry the names the
-- Kotlin rows read and write; the RPC functions take the JSON keys the code sends as their
-- argument names. The HTTP stand-in for Supabase in stubs/ loads this file into a plain
-- PostgreSQL and serves it PostgREST-style; per request it sets the signed-in user's id as
-- request.jwt.claim.sub, which the functions read through auth.uid().
-- Refusals are raised as short codes (RAISE EXCEPTION 'slot_full'), which SupabaseService.map
-- turns into BusinessError; permission refusals (not_owner, not_member, permission_denied)
-- carry SQLSTATE 42501, not_signed_in carries 28000.

-- ───────────────────────────── auth ─────────────────────────────

create schema auth;

create table auth.users (
  id uuid primary key default gen_random_uuid(),
  email text unique,
  created_at timestamptz not null default now(),
  last_sign_in_at timestamptz,
  raw_user_meta_data jsonb not null default '{}'
);

create function auth.uid() returns uuid language sql stable as
$$ select nullif(current_setting('request.jwt.claim.sub', true), '')::uuid $$;

-- ───────────────────────────── tables ─────────────────────────────

create table public.profiles (
  id uuid primary key references auth.users(id) on delete cascade,
  display_name text,
  phone text,
  language text,
  updated_at timestamptz not null default now()
);

create table public.businesses (
  id uuid primary key default gen_random_uuid(),
  owner_id uuid not null references auth.users(id) on delete cascade,
  name text not null,
  category text,
  city text,
  roles text[] not null default '{}',
  time_zone text not null default 'Asia/Jerusalem',
  week_starts_on int not null default 1 check (week_starts_on between 1 and 7),
  max_weekly_hours float8,
  min_rest_hours float8,
  unclaim_cutoff_hours float8 not null default 24,
  default_break_minutes int not null default 0,
  reminder_minutes_default int not null default 60,
  is_active boolean not null default true,
  latitude float8,
  longitude float8,
  location_name text,
  geofence_radius float8,
  geofence_mode int not null default 0,
  geofence_exit_alerts boolean not null default false,
  shift_plan text,
  leaderboard_enabled boolean not null default false,
  created_at timestamptz not null default now(),
  updated_at timestamptz not null default now()
);
create index on public.businesses (owner_id);

create table public.business_members (
  business_id uuid not null references public.businesses(id) on delete cascade,
  user_id uuid not null references auth.users(id) on delete cascade,
  display_name text,
  assigned_roles text[] not null default '{}',
  status text not null default 'approved' check (status in ('approved', 'rejected', 'removed')),
  is_manager boolean not null default false,
  max_weekly_hours float8,
  can_work_doubles boolean not null default false,
  level int not null default 1,
  joined_at timestamptz not null default now(),
  status_changed_at timestamptz not null default now(),
  leaderboard_hidden boolean not null default false,
  team_chat_muted boolean not null default false,
  primary key (business_id, user_id)
);
create index on public.business_members (user_id);

create table public.invites (
  code text primary key,
  business_id uuid not null references public.businesses(id) on delete cascade,
  expires_at timestamptz not null,
  is_revoked boolean not null default false,
  is_link boolean not null default false,
  created_by uuid references auth.users(id) on delete set null,
  created_at timestamptz not null default now()
);
create index on public.invites (business_id);

create table public.join_requests (
  business_id uuid not null references public.businesses(id) on delete cascade,
  user_id uuid not null references auth.users(id) on delete cascade,
  display_name text,
  phone text,
  requested_roles text[] not null default '{}',
  status text not null default 'pending' check (status in ('pending', 'withdrawn', 'left')),
  invite_code text,
  requested_at timestamptz not null default now(),
  updated_at timestamptz not null default now(),
  primary key (business_id, user_id)
);
create index on public.join_requests (user_id);

create table public.shift_templates (
  id uuid primary key default gen_random_uuid(),
  business_id uuid not null references public.businesses(id) on delete cascade,
  name text,
  start_minute int not null,
  end_minute int not null,
  break_minutes int not null default 0,
  required jsonb,
  note text,
  sort_order int not null default 0,
  created_at timestamptz not null default now(),
  updated_at timestamptz not null default now()
);
create index on public.shift_templates (business_id);

create table public.schedules (
  business_id uuid not null references public.businesses(id) on delete cascade,
  week_key text not null,
  week_start date not null,
  status text not null default 'draft' check (status in ('draft', 'published')),
  publish_count int not null default 0,
  published_at timestamptz,
  note text,
  constraints_deadline timestamptz,
  last_change_kind text,
  created_at timestamptz not null default now(),
  updated_at timestamptz not null default now(),
  primary key (business_id, week_key)
);

create table public.shifts (
  id uuid primary key default gen_random_uuid(),
  business_id uuid not null references public.businesses(id) on delete cascade,
  week_key text not null,
  day_key text not null,
  start_time timestamptz not null,
  end_time timestamptz not null,
  break_minutes int not null default 0,
  note text,
  status text not null default 'draft' check (status in ('draft', 'published', 'cancelled')),
  label text,
  required jsonb,
  last_change_kind text,
  last_change_target_user_id uuid,
  last_change_actor_name text,
  last_change_at timestamptz,
  last_change_by uuid,
  reinforcement_from timestamptz,
  reinforcement_required jsonb,
  created_at timestamptz not null default now(),
  updated_at timestamptz not null default now()
);
create index on public.shifts (business_id, week_key);
create index on public.shifts (business_id, start_time);

create table public.shift_assignments (
  shift_id uuid not null references public.shifts(id) on delete cascade,
  user_id uuid not null references auth.users(id) on delete cascade,
  business_id uuid not null references public.businesses(id) on delete cascade,
  role text,
  source text not null default 'manager' check (source in ('self', 'manager', 'swap')),
  assigned_by uuid,
  assigned_at timestamptz not null default now(),
  starts_at timestamptz,
  is_reinforcement boolean,
  primary key (shift_id, user_id)
);
create index on public.shift_assignments (user_id);

-- Soft-deleted shifts and templates leave the tables the app reads and wait here, whole.
create table public.shift_trash (
  id uuid primary key,
  business_id uuid not null references public.businesses(id) on delete cascade,
  shift public.shifts not null,
  assignments jsonb not null default '[]',
  deleted_at timestamptz not null default now(),
  deleted_by uuid
);

create table public.template_trash (
  id uuid primary key,
  business_id uuid not null references public.businesses(id) on delete cascade,
  template public.shift_templates not null,
  deleted_at timestamptz not null default now(),
  deleted_by uuid
);

create table public.availability (
  business_id uuid not null references public.businesses(id) on delete cascade,
  week_key text not null,
  user_id uuid not null references auth.users(id) on delete cascade,
  display_name text,
  unavailable_day_keys text[] not null default '{}',
  unavailable_ranges jsonb,
  preferred_day_keys text[] not null default '{}',
  max_shifts_wanted int,
  note text,
  updated_at timestamptz not null default now(),
  client_saved_at timestamptz,
  primary key (business_id, week_key, user_id)
);

create table public.shift_requests (
  id uuid primary key default gen_random_uuid(),
  business_id uuid not null references public.businesses(id) on delete cascade,
  type text not null check (type in ('swap', 'drop')),
  shift_id uuid,
  role text,
  requester_id uuid not null references auth.users(id) on delete cascade,
  target_user_id uuid references auth.users(id) on delete set null,
  target_shift_id uuid,
  target_accepted boolean,
  status text not null default 'pending' check (status in ('pending', 'approved', 'rejected', 'cancelled')),
  stage text not null default 'none',
  manager_note text,
  created_at timestamptz not null default now(),
  resolved_at timestamptz,
  expires_at timestamptz
);
create index on public.shift_requests (business_id, created_at);

-- RequestService reads the same rows under the name "requests".
create view public.requests as select * from public.shift_requests;

create table public.work_sessions (
  id uuid primary key,
  business_id uuid not null references public.businesses(id) on delete cascade,
  user_id uuid not null references auth.users(id) on delete cascade,
  display_name text,
  start_time timestamptz not null,
  end_time timestamptz,
  worked_seconds int not null default 0,
  status text not null default 'working' check (status in ('working', 'paused', 'done', 'removed')),
  segment_start timestamptz,
  planned_shift_id uuid,
  original_start timestamptz,
  original_end timestamptz,
  edited boolean not null default false,
  unplanned boolean,
  approval text check (approval in ('pending', 'approved', 'rejected')),
  created_at timestamptz not null default now(),
  updated_at timestamptz not null default now()
);
create index on public.work_sessions (business_id, start_time);

create table public.payroll_settings (
  business_id uuid primary key references public.businesses(id) on delete cascade,
  rates jsonb not null default '{}',
  overtime jsonb,
  updated_at timestamptz not null default now()
);

create table public.device_tokens (
  token text primary key,
  user_id uuid not null references auth.users(id) on delete cascade,
  platform text not null default 'android',
  language text not null default 'he',
  device uuid,
  updated_at timestamptz not null default now()
);

create table public.messages (
  id bigint generated by default as identity primary key,
  business_id uuid not null references public.businesses(id) on delete cascade,
  sender_id uuid not null references auth.users(id) on delete cascade,
  recipient_id uuid references auth.users(id) on delete cascade,
  body text not null,
  created_at timestamptz not null default now()
);
create index on public.messages (business_id, id);

-- Read marks per conversation: peer is 'team' or the other person's id.
create table public.message_reads (
  business_id uuid not null references public.businesses(id) on delete cascade,
  user_id uuid not null references auth.users(id) on delete cascade,
  peer text not null,
  up_to bigint not null default 0,
  primary key (business_id, user_id, peer)
);

create table public.blocks (
  blocker_id uuid not null references auth.users(id) on delete cascade,
  blocked_id uuid not null references auth.users(id) on delete cascade,
  created_at timestamptz not null default now(),
  primary key (blocker_id, blocked_id)
);

create table public.message_reports (
  id bigint generated by default as identity primary key,
  business_id uuid not null references public.businesses(id) on delete cascade,
  message_id bigint,
  was_direct boolean not null default false,
  body text not null default '',
  reason text,
  author_id uuid references auth.users(id) on delete set null,
  author_name text not null default '',
  reporter_id uuid references auth.users(id) on delete set null,
  reporter_name text not null default '',
  created_at timestamptz not null default now()
);

create table public.suggestions (
  id bigint generated by default as identity primary key,
  user_id uuid references auth.users(id) on delete set null,
  device uuid,  -- the install that sent it with nobody signed in
  body text not null,
  context text,
  app_version text,
  created_at timestamptz not null default now()
);

-- Words refused in chat messages and suggestions (objectionable_content), one lowercase word a row.
create table public.objectionable_words (word text primary key);
insert into public.objectionable_words values ('fuck'), ('shit');

-- ───────────────────────────── triggers ─────────────────────────────

create schema private;

create function private.touch() returns trigger language plpgsql as $$
begin
  new.updated_at := now();
  return new;
end $$;

create trigger touch before insert or update on public.profiles for each row execute function private.touch();
create trigger touch before insert or update on public.businesses for each row execute function private.touch();
create trigger touch before insert or update on public.join_requests for each row execute function private.touch();
create trigger touch before insert or update on public.shift_templates for each row execute function private.touch();
create trigger touch before insert or update on public.schedules for each row execute function private.touch();
create trigger touch before insert or update on public.shifts for each row execute function private.touch();
create trigger touch before insert or update on public.availability for each row execute function private.touch();
create trigger touch before insert or update on public.work_sessions for each row execute function private.touch();
create trigger touch before insert or update on public.payroll_settings for each row execute function private.touch();

-- Every account gets a profile row, which the app patches.
create function private.new_profile() returns trigger language plpgsql as $$
begin
  insert into public.profiles (id) values (new.id) on conflict do nothing;
  return new;
end $$;
create trigger new_profile after insert on auth.users for each row execute function private.new_profile();

-- A member's own name and phone (patched on profiles) reach the rows the owner reads.
create function private.profile_changed() returns trigger language plpgsql as $$
begin
  if new.display_name is distinct from old.display_name and new.display_name is not null then
    update public.business_members set display_name = new.display_name where user_id = new.id;
    update public.join_requests set display_name = new.display_name where user_id = new.id;
  end if;
  if new.phone is distinct from old.phone then
    update public.join_requests set phone = new.phone where user_id = new.id;
  end if;
  return new;
end $$;
create trigger profile_changed after update on public.profiles for each row execute function private.profile_changed();

-- ───────────────────────────── helpers ─────────────────────────────

create function private.me() returns uuid language plpgsql stable as $$
declare v_me uuid := auth.uid();
begin
  if v_me is null then raise exception 'not_signed_in' using errcode = '28000'; end if;
  return v_me;
end $$;

create function private.business(p_business uuid) returns public.businesses language plpgsql as $$
declare v_biz public.businesses;
begin
  select * into v_biz from public.businesses where id = p_business;
  if not found then raise exception 'not_found'; end if;
  return v_biz;
end $$;

-- The business, when the caller owns it.
create function private.owned(p_business uuid) returns public.businesses language plpgsql as $$
declare v_biz public.businesses := private.business(p_business);
begin
  if v_biz.owner_id <> private.me() then raise exception 'not_owner' using errcode = '42501'; end if;
  return v_biz;
end $$;

create function private.is_member(p_business uuid, p_user uuid) returns boolean language sql stable as $$
  select exists (select 1 from public.businesses where id = p_business and owner_id = p_user)
      or exists (select 1 from public.business_members
                 where business_id = p_business and user_id = p_user and status = 'approved')
$$;

-- The business, when the caller owns it or is an approved member.
create function private.joined(p_business uuid) returns public.businesses language plpgsql as $$
declare v_biz public.businesses := private.business(p_business);
begin
  if not private.is_member(v_biz.id, private.me()) then
    raise exception 'not_member' using errcode = '42501';
  end if;
  return v_biz;
end $$;

create function private.name_of(p_business uuid, p_user uuid) returns text language sql stable as $$
  select coalesce(
    (select nullif(display_name, '') from public.business_members where business_id = p_business and user_id = p_user),
    (select nullif(display_name, '') from public.join_requests where business_id = p_business and user_id = p_user),
    (select nullif(display_name, '') from public.profiles where id = p_user),
    '')
$$;

-- How many people a [{role,count}] list asks for in one role.
create function private.needed(p_required jsonb, p_role text) returns int language sql immutable as $$
  select coalesce(sum((e ->> 'count')::int), 0)::int
  from jsonb_array_elements(case when jsonb_typeof(p_required) = 'array' then p_required else '[]' end) e
  where e ->> 'role' = p_role
$$;

-- Records who changed a shift last, and how.
create function private.stamp(p_shift uuid, p_kind text, p_target uuid) returns void language sql as $$
  update public.shifts
  set last_change_kind = p_kind, last_change_target_user_id = p_target,
      last_change_actor_name = private.name_of(business_id, auth.uid()),
      last_change_at = now(), last_change_by = auth.uid()
  where id = p_shift
$$;

create function private.shift(p_shift uuid) returns public.shifts language plpgsql as $$
declare v_shift public.shifts;
begin
  select * into v_shift from public.shifts where id = p_shift for update;
  if not found then raise exception 'not_found'; end if;
  return v_shift;
end $$;

-- Takes a person off the business's future shifts and cancels their pending requests.
create function private.free_user(p_business uuid, p_user uuid) returns void language plpgsql as $$
declare v_shift uuid;
begin
  for v_shift in
    delete from public.shift_assignments a using public.shifts f
    where a.shift_id = f.id and f.business_id = p_business and a.user_id = p_user and f.start_time > now()
    returning a.shift_id
  loop
    perform private.stamp(v_shift, 'unassign', p_user);
  end loop;
  update public.shift_requests set status = 'cancelled', resolved_at = now()
  where business_id = p_business and status = 'pending' and (requester_id = p_user or target_user_id = p_user);
end $$;

create function private.objectionable(p_text text) returns boolean language sql stable as $$
  select exists (select 1 from regexp_split_to_table(lower(p_text), '\W+') t
                 join public.objectionable_words w on w.word = t)
$$;

-- A work session's id from its record name ("work_<UUID>", any case, prefix optional).
create function private.session_id(p_record_name text) returns uuid language sql immutable as $$
  select regexp_replace(p_record_name, '^work_', '', 'i')::uuid
$$;

-- ───────────────────────── accounts, businesses, members ─────────────────────────

-- Deletes the caller's account; everything they own or wrote goes with it.
create function public.delete_account() returns void language sql as $$
  delete from auth.users where id = private.me()
$$;

create function public.create_business(
  p_name text, p_category text default null, p_city text default null, p_roles text[] default '{}',
  p_time_zone text default 'Asia/Jerusalem', p_week_starts_on int default 1
) returns public.businesses language plpgsql as $$
declare v_me uuid := private.me(); v_biz public.businesses;
begin
  insert into public.businesses (owner_id, name, category, city, roles, time_zone, week_starts_on)
  values (v_me, btrim(p_name), nullif(btrim(p_category), ''), nullif(btrim(p_city), ''),
          coalesce(p_roles, '{}'), coalesce(p_time_zone, 'Asia/Jerusalem'), coalesce(p_week_starts_on, 1))
  returning * into v_biz;
  -- The owner is the business's first member (a manager holding every role).
  insert into public.business_members (business_id, user_id, display_name, assigned_roles, is_manager)
  values (v_biz.id, v_me, (select display_name from public.profiles where id = v_me), v_biz.roles, true);
  return v_biz;
end $$;

create function public.set_business_active(p_business uuid, p_active boolean) returns public.businesses
language plpgsql as $$
declare v_biz public.businesses := private.owned(p_business);
begin
  update public.businesses set is_active = p_active where id = v_biz.id returning * into v_biz;
  return v_biz;
end $$;

-- A new 6-digit code: a share link for p_hours, or the business's code for 30 days, which
-- replaces its earlier codes.
create function public.create_invite(p_business uuid, p_is_link boolean default false, p_hours int default null)
returns public.invites language plpgsql as $$
declare v_biz public.businesses := private.owned(p_business); v_code text; v_invite public.invites;
begin
  loop
    v_code := lpad((floor(random() * 1000000))::int::text, 6, '0');
    exit when not exists (select 1 from public.invites where code = v_code);
  end loop;
  if not coalesce(p_is_link, false) then
    update public.invites set is_revoked = true
    where business_id = v_biz.id and not is_link and not is_revoked;
  end if;
  insert into public.invites (code, business_id, expires_at, is_link, created_by)
  values (v_code, v_biz.id,
          now() + case when p_hours is not null then make_interval(hours => p_hours) else interval '30 days' end,
          coalesce(p_is_link, false), private.me())
  returning * into v_invite;
  return v_invite;
end $$;

create function public.revoke_invite(p_code text) returns void language plpgsql as $$
declare v_business uuid;
begin
  select business_id into v_business from public.invites where code = p_code;
  if not found then raise exception 'not_found'; end if;
  perform private.owned(v_business);
  update public.invites set is_revoked = true where code = p_code;
end $$;

-- The business behind a code that is not revoked; no row when there is none. An expired code
-- is returned with its past expires_at.
create function public.find_invite(p_code text)
returns table (business_id uuid, business_name text, category text, expires_at timestamptz)
language sql as $$
  select b.id, b.name, b.category, i.expires_at
  from public.invites i join public.businesses b on b.id = i.business_id
  where i.code = p_code and not i.is_revoked and private.me() is not null
$$;

create function public.request_join(p_code text, p_display_name text default null, p_phone text default null)
returns public.join_requests language plpgsql as $$
declare v_me uuid := private.me(); v_invite public.invites; v_biz public.businesses; v_join public.join_requests;
begin
  select * into v_invite from public.invites where code = p_code;
  if not found or v_invite.is_revoked then raise exception 'invalid_code'; end if;
  if v_invite.expires_at < now() then raise exception 'invite_expired'; end if;
  v_biz := private.business(v_invite.business_id);
  if v_biz.owner_id = v_me then raise exception 'own_business'; end if;
  if not v_biz.is_active then raise exception 'business_closed'; end if;
  if private.is_member(v_biz.id, v_me) then raise exception 'already_member'; end if;
  insert into public.join_requests (business_id, user_id, display_name, phone, status, invite_code, requested_at)
  values (v_biz.id, v_me, nullif(btrim(p_display_name), ''), nullif(btrim(p_phone), ''), 'pending', p_code, now())
  on conflict (business_id, user_id) do update
    set display_name = excluded.display_name, phone = excluded.phone, status = 'pending',
        invite_code = excluded.invite_code, requested_at = now()
  returning * into v_join;
  return v_join;
end $$;

create function public.withdraw_join(p_business uuid) returns void language plpgsql as $$
begin
  update public.join_requests set status = 'withdrawn'
  where business_id = p_business and user_id = private.me() and status = 'pending';
  if not found then raise exception 'stale'; end if;
end $$;

-- A pending join request (one whose member row, if any, is older and not approved).
create function private.pending_join(p_business uuid, p_user uuid) returns public.join_requests
language plpgsql as $$
declare v_join public.join_requests;
begin
  select * into v_join from public.join_requests
  where business_id = p_business and user_id = p_user and status = 'pending' for update;
  if not found or exists (select 1 from public.business_members m
                          where m.business_id = p_business and m.user_id = p_user
                            and (m.status = 'approved' or m.status_changed_at > v_join.requested_at)) then
    raise exception 'stale';
  end if;
  return v_join;
end $$;

create function public.approve_join(
  p_business uuid, p_user uuid, p_roles text[] default null, p_max_weekly_hours float8 default null,
  p_can_work_doubles boolean default false, p_level int default 1
) returns public.business_members language plpgsql as $$
declare v_biz public.businesses := private.owned(p_business); v_join public.join_requests;
        v_member public.business_members;
begin
  v_join := private.pending_join(v_biz.id, p_user);
  if not coalesce(p_roles, v_join.requested_roles) <@ v_biz.roles then raise exception 'role_not_allowed'; end if;
  insert into public.business_members as m (business_id, user_id, display_name, assigned_roles, status,
      max_weekly_hours, can_work_doubles, level, joined_at, status_changed_at)
  values (v_biz.id, p_user, coalesce(v_join.display_name, private.name_of(v_biz.id, p_user)),
      coalesce(p_roles, v_join.requested_roles), 'approved', nullif(p_max_weekly_hours, 0),
      coalesce(p_can_work_doubles, false), coalesce(p_level, 1), now(), now())
  on conflict (business_id, user_id) do update
    set display_name = excluded.display_name, assigned_roles = excluded.assigned_roles, status = 'approved',
        max_weekly_hours = excluded.max_weekly_hours, can_work_doubles = excluded.can_work_doubles,
        level = excluded.level, joined_at = now(), status_changed_at = now()
  returning * into v_member;
  return v_member;
end $$;

create function public.reject_join(p_business uuid, p_user uuid) returns void language plpgsql as $$
declare v_biz public.businesses := private.owned(p_business); v_join public.join_requests;
begin
  v_join := private.pending_join(v_biz.id, p_user);
  insert into public.business_members (business_id, user_id, display_name, status, status_changed_at)
  values (v_biz.id, p_user, v_join.display_name, 'rejected', now())
  on conflict (business_id, user_id) do update set status = 'rejected', status_changed_at = now();
end $$;

create function public.remove_member(p_business uuid, p_user uuid) returns void language plpgsql as $$
declare v_biz public.businesses := private.owned(p_business);
begin
  if p_user = v_biz.owner_id then raise exception 'permission_denied' using errcode = '42501'; end if;
  update public.business_members set status = 'removed', status_changed_at = now()
  where business_id = v_biz.id and user_id = p_user;
  if not found then raise exception 'not_found'; end if;
  perform private.free_user(v_biz.id, p_user);
end $$;

-- Drops every trace of a person's membership (member row and join request).
create function public.forget_member(p_business uuid, p_user uuid) returns void language plpgsql as $$
declare v_biz public.businesses := private.owned(p_business);
begin
  if p_user = v_biz.owner_id then raise exception 'permission_denied' using errcode = '42501'; end if;
  perform private.free_user(v_biz.id, p_user);
  delete from public.business_members where business_id = v_biz.id and user_id = p_user;
  delete from public.join_requests where business_id = v_biz.id and user_id = p_user;
end $$;

-- The owner edits a member; a member may only rename themselves. Omitted (null) values keep
-- what is stored; a max_weekly_hours of 0 clears the member's own cap.
create function public.update_member(
  p_business uuid, p_user uuid, p_display_name text default null, p_roles text[] default null,
  p_max_weekly_hours float8 default null, p_can_work_doubles boolean default null, p_level int default null
) returns public.business_members language plpgsql as $$
declare v_me uuid := private.me(); v_biz public.businesses := private.business(p_business);
        v_member public.business_members;
begin
  if v_biz.owner_id <> v_me and (p_user <> v_me or p_roles is not null or p_max_weekly_hours is not null
                                 or p_can_work_doubles is not null or p_level is not null) then
    raise exception 'not_owner' using errcode = '42501';
  end if;
  if p_roles is not null and not p_roles <@ v_biz.roles then raise exception 'role_not_allowed'; end if;
  update public.business_members
  set display_name = coalesce(nullif(btrim(p_display_name), ''), display_name),
      assigned_roles = coalesce(p_roles, assigned_roles),
      max_weekly_hours = case when p_max_weekly_hours is null then max_weekly_hours
                              else nullif(greatest(p_max_weekly_hours, 0), 0) end,
      can_work_doubles = coalesce(p_can_work_doubles, can_work_doubles),
      level = coalesce(p_level, level)
  where business_id = v_biz.id and user_id = p_user
  returning * into v_member;
  if not found then raise exception 'not_found'; end if;
  return v_member;
end $$;

create function public.leave_business(p_business uuid) returns void language plpgsql as $$
declare v_me uuid := private.me(); v_biz public.businesses := private.business(p_business);
begin
  if v_biz.owner_id = v_me then raise exception 'own_business'; end if;
  update public.business_members set status = 'removed', status_changed_at = now()
  where business_id = v_biz.id and user_id = v_me;
  if not found then raise exception 'not_member' using errcode = '42501'; end if;
  update public.join_requests set status = 'left' where business_id = v_biz.id and user_id = v_me;
  perform private.free_user(v_biz.id, v_me);
end $$;

-- ───────────────────────────── schedules and shifts ─────────────────────────────

-- Publishes a week: the schedule and its draft shifts.
create function public.publish_week(p_business uuid, p_week_key text) returns public.schedules
language plpgsql as $$
declare v_biz public.businesses := private.owned(p_business); v_schedule public.schedules;
        v_shift uuid;
begin
  insert into public.schedules (business_id, week_key, week_start)
  values (v_biz.id, p_week_key, p_week_key::date)
  on conflict do nothing;
  for v_shift in
    update public.shifts set status = 'published'
    where business_id = v_biz.id and week_key = p_week_key and status = 'draft'
    returning id
  loop
    perform private.stamp(v_shift, 'publish', null);
  end loop;
  update public.schedules
  set status = 'published', publish_count = publish_count + 1, published_at = now(), last_change_kind = 'publish'
  where business_id = v_biz.id and week_key = p_week_key
  returning * into v_schedule;
  return v_schedule;
end $$;

-- Moves a shift, with its assignments, to the trash; its pending requests are cancelled.
create function public.soft_delete_shift(p_shift uuid) returns void language plpgsql as $$
declare v_shift public.shifts := private.shift(p_shift);
begin
  perform private.owned(v_shift.business_id);
  insert into public.shift_trash (id, business_id, shift, assignments, deleted_by)
  values (v_shift.id, v_shift.business_id, v_shift,
          (select coalesce(jsonb_agg(to_jsonb(a)), '[]') from public.shift_assignments a where a.shift_id = v_shift.id),
          private.me())
  on conflict (id) do update set shift = excluded.shift, assignments = excluded.assignments, deleted_at = now();
  delete from public.shifts where id = v_shift.id;
  update public.shift_requests set status = 'cancelled', resolved_at = now()
  where status = 'pending' and (shift_id = v_shift.id or target_shift_id = v_shift.id);
end $$;

create function public.restore_shift(p_shift uuid) returns public.shifts language plpgsql as $$
declare v_trash public.shift_trash; v_shift public.shifts;
begin
  select * into v_trash from public.shift_trash where id = p_shift for update;
  if not found then raise exception 'not_found'; end if;
  perform private.owned(v_trash.business_id);
  insert into public.shifts select (v_trash.shift).* returning * into v_shift;
  insert into public.shift_assignments
  select x.* from jsonb_populate_recordset(null::public.shift_assignments, v_trash.assignments) x
  where exists (select 1 from auth.users u where u.id = x.user_id);
  delete from public.shift_trash where id = p_shift;
  return v_shift;
end $$;

-- The business's shifts deleted in the last p_days days, newest deletion first.
create function public.deleted_shifts(p_business uuid, p_days int) returns setof public.shifts
language sql as $$
  select (t.shift).*
  from private.owned(p_business) b join public.shift_trash t on t.business_id = b.id
  where t.deleted_at > now() - make_interval(days => greatest(coalesce(p_days, 30), 0))
  order by t.deleted_at desc
$$;

create function public.soft_delete_template(p_template uuid) returns void language plpgsql as $$
declare v_template public.shift_templates;
begin
  select * into v_template from public.shift_templates where id = p_template for update;
  if not found then return; end if;
  perform private.owned(v_template.business_id);
  insert into public.template_trash (id, business_id, template, deleted_by)
  values (v_template.id, v_template.business_id, v_template, private.me())
  on conflict (id) do update set template = excluded.template, deleted_at = now();
  delete from public.shift_templates where id = v_template.id;
end $$;

-- The owner puts an approved member (or themselves) on a shift.
create function public.assign_shift(p_shift uuid, p_user uuid, p_role text default null) returns void
language plpgsql as $$
declare v_shift public.shifts := private.shift(p_shift); v_biz public.businesses;
begin
  v_biz := private.owned(v_shift.business_id);
  if v_shift.status = 'cancelled' then raise exception 'shift_not_open'; end if;
  if not private.is_member(v_biz.id, p_user) then raise exception 'not_member' using errcode = '42501'; end if;
  if exists (select 1 from public.shift_assignments where shift_id = v_shift.id and user_id = p_user) then
    raise exception 'already_assigned';
  end if;
  insert into public.shift_assignments (shift_id, user_id, business_id, role, source, assigned_by)
  values (v_shift.id, p_user, v_biz.id, p_role, 'manager', private.me());
  perform private.stamp(v_shift.id, 'assign', p_user);
end $$;

create function public.unassign_shift(p_shift uuid, p_user uuid) returns void language plpgsql as $$
declare v_shift public.shifts := private.shift(p_shift);
begin
  perform private.owned(v_shift.business_id);
  delete from public.shift_assignments where shift_id = v_shift.id and user_id = p_user;
  if found then perform private.stamp(v_shift.id, 'unassign', p_user); end if;
end $$;

-- Checks shared by claim_shift and claim_reinforcement: the caller may sign up to this
-- shift in this role.
create function private.claimable(p_shift public.shifts, p_role text) returns public.businesses
language plpgsql as $$
declare v_me uuid := private.me(); v_biz public.businesses := private.joined(p_shift.business_id);
begin
  if not v_biz.is_active then raise exception 'business_closed'; end if;
  if p_shift.status <> 'published' or p_shift.start_time <= now() then raise exception 'shift_not_open'; end if;
  if not coalesce(p_role = any(case when v_biz.owner_id = v_me then v_biz.roles
                                     else (select assigned_roles from public.business_members
                                           where business_id = v_biz.id and user_id = v_me) end), false) then
    raise exception 'role_not_allowed';
  end if;
  if exists (select 1 from public.shift_assignments where shift_id = p_shift.id and user_id = v_me) then
    raise exception 'already_assigned';
  end if;
  return v_biz;
end $$;

create function public.claim_shift(p_shift uuid, p_role text) returns void language plpgsql as $$
declare v_shift public.shifts := private.shift(p_shift); v_biz public.businesses;
begin
  v_biz := private.claimable(v_shift, p_role);
  if (select count(*) from public.shift_assignments
      where shift_id = v_shift.id and role = p_role and not coalesce(is_reinforcement, false))
     >= private.needed(v_shift.required, p_role) then
    raise exception 'slot_full';
  end if;
  insert into public.shift_assignments (shift_id, user_id, business_id, role, source, assigned_by)
  values (v_shift.id, private.me(), v_biz.id, p_role, 'self', private.me());
  perform private.stamp(v_shift.id, 'claim', private.me());
end $$;

-- Releases the caller's own place, no later than the business's unclaim cut-off before the start.
create function public.unclaim_shift(p_shift uuid) returns void language plpgsql as $$
declare v_shift public.shifts := private.shift(p_shift); v_biz public.businesses;
begin
  v_biz := private.business(v_shift.business_id);
  if not exists (select 1 from public.shift_assignments where shift_id = v_shift.id and user_id = private.me()) then
    raise exception 'stale';
  end if;
  if v_shift.start_time - now() <= make_interval(secs => v_biz.unclaim_cutoff_hours * 3600) then
    raise exception 'too_late_to_unclaim' using detail = v_biz.unclaim_cutoff_hours::text;
  end if;
  delete from public.shift_assignments where shift_id = v_shift.id and user_id = private.me();
  perform private.stamp(v_shift.id, 'unclaim', private.me());
end $$;

create function public.claim_reinforcement(p_shift uuid, p_role text) returns void language plpgsql as $$
declare v_shift public.shifts := private.shift(p_shift); v_biz public.businesses;
begin
  v_biz := private.claimable(v_shift, p_role);
  if v_shift.reinforcement_from is null or v_shift.reinforcement_from <= v_shift.start_time
     or v_shift.reinforcement_from >= v_shift.end_time
     or (select count(*) from public.shift_assignments
         where shift_id = v_shift.id and role = p_role and coalesce(is_reinforcement, false))
        >= private.needed(v_shift.reinforcement_required, p_role) then
    raise exception 'slot_full';
  end if;
  insert into public.shift_assignments (shift_id, user_id, business_id, role, source, assigned_by, starts_at, is_reinforcement)
  values (v_shift.id, private.me(), v_biz.id, p_role, 'self', private.me(), v_shift.reinforcement_from, true);
  perform private.stamp(v_shift.id, 'claim', private.me());
end $$;

create function public.set_reinforcement_need(p_shift uuid, p_from timestamptz, p_required jsonb)
returns void language plpgsql as $$
declare v_shift public.shifts := private.shift(p_shift);
begin
  perform private.owned(v_shift.business_id);
  update public.shifts
  set reinforcement_from = p_from,
      reinforcement_required = case when p_from is null or jsonb_typeof(p_required) <> 'array'
                                         or jsonb_array_length(p_required) = 0 then null else p_required end
  where id = v_shift.id;
  perform private.stamp(v_shift.id, 'managerEdit', null);
end $$;

create function public.set_assignment_start(p_shift uuid, p_user uuid, p_start timestamptz)
returns void language plpgsql as $$
declare v_shift public.shifts := private.shift(p_shift);
begin
  perform private.owned(v_shift.business_id);
  update public.shift_assignments set starts_at = p_start where shift_id = v_shift.id and user_id = p_user;
  if not found then raise exception 'not_found'; end if;
  perform private.stamp(v_shift.id, 'managerEdit', p_user);
end $$;

-- The owner tells the staff that a shift is open again for sign-up.
create function public.reopen_shift(p_shift uuid) returns void language plpgsql as $$
declare v_shift public.shifts := private.shift(p_shift);
begin
  perform private.owned(v_shift.business_id);
  if v_shift.status <> 'published' then raise exception 'shift_not_open'; end if;
  perform private.stamp(v_shift.id, 'reopen', null);
end $$;

-- ───────────────────────────── shift requests ─────────────────────────────

create function private.my_open_assignment(p_shift public.shifts) returns public.shift_assignments
language plpgsql as $$
declare v_assignment public.shift_assignments;
begin
  perform private.joined(p_shift.business_id);
  select * into v_assignment from public.shift_assignments where shift_id = p_shift.id and user_id = private.me();
  if not found then raise exception 'stale'; end if;
  if p_shift.status <> 'published' or p_shift.start_time <= now() then raise exception 'shift_not_open'; end if;
  return v_assignment;
end $$;

-- Gives the caller's shift back to the owner; an open drop of the same shift is returned as is.
create function public.request_drop(p_shift uuid) returns public.shift_requests language plpgsql as $$
declare v_shift public.shifts := private.shift(p_shift); v_assignment public.shift_assignments;
        v_request public.shift_requests;
begin
  v_assignment := private.my_open_assignment(v_shift);
  select * into v_request from public.shift_requests
  where shift_id = v_shift.id and requester_id = private.me() and type = 'drop' and status = 'pending';
  if found then return v_request; end if;
  insert into public.shift_requests (business_id, type, shift_id, role, requester_id, expires_at)
  values (v_shift.business_id, 'drop', v_shift.id, v_assignment.role, private.me(), v_shift.start_time)
  returning * into v_request;
  return v_request;
end $$;

-- Asks a co-worker to take the caller's shift, optionally giving theirs (p_target_shift) back.
create function public.request_swap(p_shift uuid, p_target_user uuid, p_target_shift uuid default null)
returns public.shift_requests language plpgsql as $$
declare v_shift public.shifts := private.shift(p_shift); v_assignment public.shift_assignments;
        v_target public.shifts; v_request public.shift_requests;
begin
  v_assignment := private.my_open_assignment(v_shift);
  if p_target_user = private.me() or not private.is_member(v_shift.business_id, p_target_user) then
    raise exception 'role_not_allowed';
  end if;
  if p_target_shift is not null then
    select * into v_target from public.shifts where id = p_target_shift and business_id = v_shift.business_id;
    if not found or not exists (select 1 from public.shift_assignments
                                where shift_id = p_target_shift and user_id = p_target_user) then
      raise exception 'stale';
    end if;
    if v_target.status <> 'published' or v_target.start_time <= now() then raise exception 'shift_not_open'; end if;
  end if;
  insert into public.shift_requests (business_id, type, shift_id, role, requester_id, target_user_id,
                                     target_shift_id, expires_at)
  values (v_shift.business_id, 'swap', v_shift.id, v_assignment.role, private.me(), p_target_user,
          p_target_shift, least(v_shift.start_time, v_target.start_time))
  returning * into v_request;
  return v_request;
end $$;

create function private.pending_request(p_request uuid) returns public.shift_requests language plpgsql as $$
declare v_request public.shift_requests;
begin
  select * into v_request from public.shift_requests where id = p_request for update;
  if not found then raise exception 'not_found'; end if;
  return v_request;
end $$;

-- The co-worker named in a swap accepts or declines it.
create function public.respond_swap(p_request uuid, p_accept boolean) returns public.shift_requests
language plpgsql as $$
declare v_request public.shift_requests := private.pending_request(p_request);
begin
  if v_request.type <> 'swap' or v_request.target_user_id is distinct from private.me() then
    raise exception 'permission_denied' using errcode = '42501';
  end if;
  if v_request.status <> 'pending' then raise exception 'stale'; end if;
  update public.shift_requests
  set target_accepted = p_accept, stage = case when p_accept then 'aDone' else 'none' end
  where id = v_request.id returning * into v_request;
  return v_request;
end $$;

-- Hands one person's place on a shift to another.
create function private.move_assignment(p_shift uuid, p_from uuid, p_to uuid) returns void language plpgsql as $$
begin
  if exists (select 1 from public.shift_assignments where shift_id = p_shift and user_id = p_to) then
    raise exception 'already_assigned';
  end if;
  update public.shift_assignments set user_id = p_to, source = 'swap', assigned_by = private.me(), assigned_at = now()
  where shift_id = p_shift and user_id = p_from;
  if not found then raise exception 'stale'; end if;
  perform private.stamp(p_shift, 'swap', p_to);
end $$;

-- The owner approves or rejects a request. An approved swap moves the places; an approved
-- drop takes the requester off the shift.
create function public.decide_request(p_request uuid, p_approve boolean, p_note text default null)
returns public.shift_requests language plpgsql as $$
declare v_request public.shift_requests := private.pending_request(p_request);
begin
  perform private.owned(v_request.business_id);
  if v_request.status <> 'pending' then raise exception 'stale'; end if;
  if p_approve and v_request.type = 'swap' then
    if v_request.target_accepted is not true then raise exception 'stale'; end if;
    perform private.move_assignment(v_request.shift_id, v_request.requester_id, v_request.target_user_id);
    if v_request.target_shift_id is not null then
      perform private.move_assignment(v_request.target_shift_id, v_request.target_user_id, v_request.requester_id);
    end if;
  elsif p_approve then
    delete from public.shift_assignments where shift_id = v_request.shift_id and user_id = v_request.requester_id;
    if found then perform private.stamp(v_request.shift_id, 'unassign', v_request.requester_id); end if;
  end if;
  update public.shift_requests
  set status = case when p_approve then 'approved' else 'rejected' end, stage = 'decided',
      manager_note = nullif(left(btrim(p_note), 200), ''), resolved_at = now()
  where id = v_request.id returning * into v_request;
  return v_request;
end $$;

create function public.cancel_request(p_request uuid) returns void language plpgsql as $$
declare v_request public.shift_requests := private.pending_request(p_request);
begin
  if v_request.requester_id <> private.me() then raise exception 'permission_denied' using errcode = '42501'; end if;
  update public.shift_requests set status = 'cancelled', resolved_at = now()
  where id = v_request.id and status = 'pending';
end $$;

-- ───────────────────────────── attendance ─────────────────────────────

-- Stores the caller's work session (the whole GCWorkRow, keys as sent). Hours that cannot be
-- are refused as impossible_hours. A session with no shift of the caller around it is
-- unplanned and waits for the owner's approval.
create function public.attendance_put(
  id uuid, business_id uuid, user_id uuid, start_time timestamptz, display_name text default null,
  end_time timestamptz default null, worked_seconds int default 0, status text default 'working',
  segment_start timestamptz default null, planned_shift_id uuid default null,
  original_start timestamptz default null, original_end timestamptz default null, edited boolean default false,
  updated_at timestamptz default null, unplanned boolean default null, approval text default null
) returns void language plpgsql as $$
declare v_me uuid := private.me(); v_biz public.businesses := private.joined(attendance_put.business_id);
        v_old public.work_sessions; v_unplanned boolean; v_worked int := coalesce(attendance_put.worked_seconds, 0);
begin
  if attendance_put.user_id <> v_me then raise exception 'permission_denied' using errcode = '42501'; end if;
  select * into v_old from public.work_sessions w where w.id = attendance_put.id;
  if found and (v_old.user_id <> v_me or v_old.business_id <> v_biz.id) then
    raise exception 'permission_denied' using errcode = '42501';
  end if;
  if attendance_put.end_time < attendance_put.start_time
     or attendance_put.start_time > now() + interval '10 minutes'
     or v_worked < 0 or v_worked > 24 * 3600
     or v_worked > extract(epoch from coalesce(attendance_put.end_time, now()) - attendance_put.start_time) + 300 then
    raise exception 'impossible_hours';
  end if;
  v_unplanned := v_biz.owner_id <> v_me and attendance_put.planned_shift_id is null and not exists (
    select 1 from public.shift_assignments a join public.shifts f on f.id = a.shift_id
    where a.user_id = v_me and f.business_id = v_biz.id and f.status <> 'cancelled'
      and f.start_time < coalesce(attendance_put.end_time, now()) + interval '1 hour'
      and f.end_time > attendance_put.start_time - interval '1 hour');
  insert into public.work_sessions as w (id, business_id, user_id, display_name, start_time, end_time,
      worked_seconds, status, segment_start, planned_shift_id, original_start, original_end, edited,
      unplanned, approval)
  values (attendance_put.id, v_biz.id, v_me, coalesce(attendance_put.display_name, private.name_of(v_biz.id, v_me)),
      attendance_put.start_time, attendance_put.end_time, v_worked, coalesce(attendance_put.status, 'working'),
      attendance_put.segment_start, attendance_put.planned_shift_id, attendance_put.original_start,
      attendance_put.original_end, coalesce(attendance_put.edited, false), v_unplanned,
      case when v_unplanned then coalesce(v_old.approval, 'pending') end)
  on conflict on constraint work_sessions_pkey do update
    set display_name = excluded.display_name, start_time = excluded.start_time, end_time = excluded.end_time,
        worked_seconds = excluded.worked_seconds, status = excluded.status, segment_start = excluded.segment_start,
        planned_shift_id = excluded.planned_shift_id, original_start = excluded.original_start,
        original_end = excluded.original_end, edited = excluded.edited, unplanned = excluded.unplanned,
        approval = excluded.approval;
end $$;

-- Takes back one of the caller's sessions (p_record_name "work_<UUID>").
create function public.attendance_retract(p_record_name text) returns void language plpgsql as $$
declare v_old public.work_sessions;
begin
  select * into v_old from public.work_sessions where id = private.session_id(p_record_name);
  if not found then return; end if;
  if v_old.user_id <> private.me() then raise exception 'permission_denied' using errcode = '42501'; end if;
  update public.work_sessions set status = 'removed' where id = v_old.id;
end $$;

create function private.owned_session(p_record_name text) returns public.work_sessions language plpgsql as $$
declare v_session public.work_sessions;
begin
  select * into v_session from public.work_sessions where id = private.session_id(p_record_name) for update;
  if not found then raise exception 'not_found'; end if;
  perform private.owned(v_session.business_id);
  return v_session;
end $$;

-- The owner sets a session's times (worked time p_floor_seconds, at most the span) or removes it.
create function public.manager_edit_work_session(
  p_record_name text, p_start_time timestamptz, p_end_time timestamptz, p_floor_seconds bigint, p_removed boolean
) returns void language plpgsql as $$
declare v_session public.work_sessions := private.owned_session(p_record_name);
begin
  if p_removed then
    update public.work_sessions set status = 'removed' where id = v_session.id;
    return;
  end if;
  if p_end_time <= p_start_time then raise exception 'impossible_hours'; end if;
  update public.work_sessions
  set original_start = coalesce(original_start, start_time), original_end = coalesce(original_end, end_time),
      start_time = p_start_time, end_time = p_end_time, status = 'done', segment_start = null, edited = true,
      worked_seconds = least(greatest(coalesce(p_floor_seconds, 0), 0),
                             extract(epoch from p_end_time - p_start_time))::int
  where id = v_session.id;
end $$;

create function public.decide_unplanned_session(p_record_name text, p_approve boolean) returns void
language plpgsql as $$
declare v_session public.work_sessions := private.owned_session(p_record_name);
begin
  update public.work_sessions set approval = case when p_approve then 'approved' else 'rejected' end
  where id = v_session.id;
end $$;

-- ───────────────────────────── pay and leaderboard ─────────────────────────────

-- The caller's wage history with a business, from the owner's payroll rates.
create function public.my_wage(p_business uuid) returns table (effective_from text, hourly float8)
language sql as $$
  select coalesce(e ->> 'from', '0000-01-01'), (e ->> 'hourly')::float8
  from private.joined(p_business) b
  join public.payroll_settings s on s.business_id = b.id
  cross join lateral (select s.rates -> private.me()::text as v) r
  cross join lateral jsonb_array_elements(case jsonb_typeof(r.v)
      when 'array' then r.v
      when 'number' then jsonb_build_array(jsonb_build_object('from', '0000-01-01', 'hourly', r.v))
      else '[]' end) e
  where jsonb_typeof(e -> 'hourly') = 'number'
  order by 1
$$;

create function public.my_member_prefs(p_business uuid)
returns table (leaderboard_enabled boolean, leaderboard_hidden boolean, team_chat_muted boolean)
language sql as $$
  select b.leaderboard_enabled, coalesce(m.leaderboard_hidden, false), coalesce(m.team_chat_muted, false)
  from private.joined(p_business) b
  left join public.business_members m on m.business_id = b.id and m.user_id = private.me()
$$;

-- Hours worked in a month (p_month 'yyyy-MM-01', or null for this month in the business's
-- zone). Ranked: members who are not hidden and have hours. The caller's own row comes too.
create function public.leaderboard(p_business uuid, p_month text default null)
returns table (place int, rank int, user_id uuid, display_name text, worked_seconds bigint, hours numeric,
               bar float8, is_me boolean, hidden boolean, ranked_count int, month text)
language plpgsql as $$
#variable_conflict use_column
declare v_me uuid := private.me(); v_biz public.businesses := private.joined(p_business);
        v_start timestamp; v_from timestamptz; v_to timestamptz;
begin
  if not v_biz.leaderboard_enabled then raise exception 'leaderboard_off'; end if;
  v_start := date_trunc('month', coalesce(p_month::date::timestamp, now() at time zone v_biz.time_zone));
  v_from := v_start at time zone v_biz.time_zone;
  v_to := (v_start + interval '1 month') at time zone v_biz.time_zone;
  return query
  with totals as (
    select m.user_id as uid, private.name_of(v_biz.id, m.user_id) as name, m.leaderboard_hidden as hid,
           coalesce((select sum(w.worked_seconds) from public.work_sessions w
                     where w.business_id = v_biz.id and w.user_id = m.user_id and w.status <> 'removed'
                       and coalesce(w.approval, 'approved') = 'approved'
                       and w.start_time >= v_from and w.start_time < v_to), 0)::bigint as secs
    from public.business_members m
    where m.business_id = v_biz.id and m.status = 'approved'
  ), placed as (
    select t.*, (not t.hid and t.secs > 0) as counted from totals t
  ), ranked as (
    select p.*,
           case when p.counted then row_number() over (partition by p.counted order by p.secs desc, p.name, p.uid) end as plc,
           case when p.counted then rank() over (partition by p.counted order by p.secs desc) end as rnk,
           count(*) filter (where p.counted) over () as cnt,
           max(p.secs) filter (where p.counted) over () as top
    from placed p
  )
  select x.plc::int, x.rnk::int, x.uid, x.name, x.secs, round(x.secs / 3600.0, 2),
         case when x.top > 0 then x.secs::float8 / x.top else 0 end, x.uid = v_me, x.hid, x.cnt::int,
         to_char(v_start, 'YYYY-MM-DD')
  from ranked x
  where x.counted or x.uid = v_me
  order by x.plc nulls last, x.name;
end $$;

create function public.set_leaderboard(p_business uuid, p_enabled boolean) returns void language plpgsql as $$
declare v_biz public.businesses := private.owned(p_business);
begin
  update public.businesses set leaderboard_enabled = p_enabled where id = v_biz.id;
end $$;

create function public.set_leaderboard_hidden(p_business uuid, p_hidden boolean) returns void language plpgsql as $$
begin
  perform private.joined(p_business);
  update public.business_members set leaderboard_hidden = p_hidden
  where business_id = p_business and user_id = private.me();
end $$;

-- ───────────────────────────── chat ─────────────────────────────

-- The messages the caller sees in a business, with the conversation (peer, null = team) each
-- belongs to: team messages (less those of people the caller blocked) and their own direct
-- ones, from the last 180 days.
create function private.visible_messages(p_business uuid, p_me uuid)
returns table (peer uuid, message public.messages) language sql stable as $$
  select case when m.recipient_id is null then null when m.sender_id = p_me then m.recipient_id else m.sender_id end, m
  from public.messages m
  where m.business_id = p_business and m.created_at > now() - interval '180 days'
    and (m.recipient_id is null and not exists (select 1 from public.blocks k
                                                 where k.blocker_id = p_me and k.blocked_id = m.sender_id)
         or m.sender_id = p_me and m.recipient_id is not null or m.recipient_id = p_me)
$$;

create function public.chat_inbox(p_business uuid)
returns table (peer_id uuid, title text, peer_active boolean, last_message_id bigint, last_sender_id uuid,
               last_preview text, last_at timestamptz, unread int, muted boolean, blocked boolean)
language sql as $$
  with me as (select private.me() as id), b as (select * from private.joined(p_business)),
  v as (select v.* from me, b, private.visible_messages(b.id, me.id) v),
  peers as (select null::uuid as peer union select distinct v.peer from v where v.peer is not null)
  select p.peer,
         case when p.peer is null then b.name else private.name_of(b.id, p.peer) end,
         p.peer is null or private.is_member(b.id, p.peer),
         (l.message).id, (l.message).sender_id, left((l.message).body, 200), (l.message).created_at,
         (select count(*) from v u where u.peer is not distinct from p.peer and (u.message).sender_id <> me.id
            and (u.message).id > coalesce((select r.up_to from public.message_reads r
                                           where r.business_id = b.id and r.user_id = me.id
                                             and r.peer = coalesce(p.peer::text, 'team')), 0))::int,
         p.peer is null and coalesce((select m.team_chat_muted from public.business_members m
                                      where m.business_id = b.id and m.user_id = me.id), false),
         p.peer is not null and exists (select 1 from public.blocks k where k.blocker_id = me.id and k.blocked_id = p.peer)
  from me, b, peers p
  left join lateral (select v.message from v where v.peer is not distinct from p.peer
                     order by (v.message).id desc limit 1) l on true
  order by (l.message).id desc nulls last
$$;

create function private.message_out(p_message public.messages, p_me uuid, p_owner uuid)
returns table (id bigint, business_id uuid, sender_id uuid, sender_name text, recipient_id uuid, body text,
               created_at timestamptz, is_mine boolean, can_delete boolean)
language sql stable as $$
  select p_message.id, p_message.business_id, p_message.sender_id,
         private.name_of(p_message.business_id, p_message.sender_id), p_message.recipient_id, p_message.body,
         p_message.created_at, p_message.sender_id = p_me, p_message.sender_id = p_me or p_owner = p_me
$$;

-- A page of one conversation (p_with null = the team), newest first.
create function public.chat_messages(p_business uuid, p_with uuid default null, p_before bigint default null,
                                     p_limit int default 50)
returns table (id bigint, business_id uuid, sender_id uuid, sender_name text, recipient_id uuid, body text,
               created_at timestamptz, is_mine boolean, can_delete boolean)
language sql as $$
  select o.*
  from private.joined(p_business) b, private.me() me, private.visible_messages(b.id, me) v,
       private.message_out(v.message, me, b.owner_id) o
  where v.peer is not distinct from p_with and (p_before is null or o.id < p_before)
  order by o.id desc
  limit least(greatest(coalesce(p_limit, 50), 1), 200)
$$;

-- Sends to the team (p_to null) or to one person; returns the stored message.
create function public.send_message(p_business uuid, p_body text, p_to uuid default null)
returns table (id bigint, business_id uuid, sender_id uuid, sender_name text, recipient_id uuid, body text,
               created_at timestamptz, is_mine boolean, can_delete boolean)
language plpgsql as $$
declare v_me uuid := private.me(); v_biz public.businesses := private.joined(p_business);
        v_body text := btrim(coalesce(p_body, ''), E' \t\r\n'); v_message public.messages;
begin
  if v_body ~ '^[[:space:]\u00A0\u00AD\u034F\u115F\u1160\u17B4\u17B5\u180E\u200B-\u200F\u202A-\u202E\u2060-\u206F\u3164\uFEFF\uFFA0]*$' then
    raise exception 'empty_message';
  end if;
  if char_length(v_body) > 2000 then raise exception 'message_too_long'; end if;
  if p_to is not null and (p_to = v_me or not private.is_member(v_biz.id, p_to)) then
    raise exception 'no_recipient';
  end if;
  if p_to is not null and exists (select 1 from public.blocks k where k.blocker_id = v_me and k.blocked_id = p_to
                                                                 or k.blocker_id = p_to and k.blocked_id = v_me) then
    raise exception 'blocked';
  end if;
  if (select count(*) from public.messages m where m.sender_id = v_me and m.created_at > now() - interval '1 minute') >= 20 then
    raise exception 'too_many_messages';
  end if;
  if private.objectionable(v_body) then raise exception 'objectionable_content'; end if;
  insert into public.messages (business_id, sender_id, recipient_id, body)
  values (v_biz.id, v_me, p_to, v_body) returning * into v_message;
  return query select * from private.message_out(v_message, v_me, v_biz.owner_id);
end $$;

-- The sender, or the business's owner, deletes a message.
create function public.delete_message(p_id bigint) returns void language plpgsql as $$
declare v_message public.messages;
begin
  select * into v_message from public.messages where id = p_id;
  if not found then return; end if;
  if v_message.sender_id <> private.me() then perform private.owned(v_message.business_id); end if;
  delete from public.messages where id = p_id;
end $$;

-- Reports a message the caller can see to the business's owner; returns the report's id.
create function public.report_message(p_id bigint, p_reason text default null) returns bigint language plpgsql as $$
declare v_me uuid := private.me(); v_message public.messages; v_report bigint;
begin
  select * into v_message from public.messages where id = p_id;
  if not found then raise exception 'not_found'; end if;
  perform private.joined(v_message.business_id);
  if v_message.recipient_id is not null and v_me not in (v_message.sender_id, v_message.recipient_id) then
    raise exception 'permission_denied' using errcode = '42501';
  end if;
  if char_length(p_reason) > 500 then raise exception 'reason_too_long'; end if;
  select id into v_report from public.message_reports where message_id = p_id and reporter_id = v_me;
  if found then return v_report; end if;
  insert into public.message_reports (business_id, message_id, was_direct, body, reason, author_id, author_name,
                                      reporter_id, reporter_name)
  values (v_message.business_id, p_id, v_message.recipient_id is not null, v_message.body, nullif(btrim(p_reason), ''),
          v_message.sender_id, private.name_of(v_message.business_id, v_message.sender_id),
          v_me, private.name_of(v_message.business_id, v_me))
  returning id into v_report;
  return v_report;
end $$;

create function public.chat_reports(p_business uuid)
returns table (id bigint, created_at timestamptz, message_id bigint, message_exists boolean, was_direct boolean,
               body text, reason text, author_id uuid, author_name text, reporter_id uuid, reporter_name text)
language sql as $$
  select r.id, r.created_at, r.message_id, exists (select 1 from public.messages m where m.id = r.message_id),
         r.was_direct, r.body, r.reason, r.author_id, r.author_name, r.reporter_id, r.reporter_name
  from private.owned(p_business) b join public.message_reports r on r.business_id = b.id
  order by r.id desc
$$;

create function public.block_user(p_user uuid) returns void language sql as $$
  insert into public.blocks (blocker_id, blocked_id)
  select private.me(), p_user where p_user <> private.me()
  on conflict do nothing
$$;

create function public.unblock_user(p_user uuid) returns void language sql as $$
  delete from public.blocks where blocker_id = private.me() and blocked_id = p_user
$$;

create function public.my_blocks() returns table (user_id uuid, display_name text, blocked_at timestamptz)
language sql as $$
  select k.blocked_id, coalesce(p.display_name, ''), k.created_at
  from public.blocks k left join public.profiles p on p.id = k.blocked_id
  where k.blocker_id = private.me()
  order by k.created_at desc
$$;

-- Marks a conversation read up to a message id (null: its newest message).
create function public.mark_read(p_business uuid, p_with uuid default null, p_up_to bigint default null)
returns void language sql as $$
  insert into public.message_reads as r (business_id, user_id, peer, up_to)
  select b.id, me, coalesce(p_with::text, 'team'),
         coalesce(p_up_to, (select max((v.message).id) from private.visible_messages(b.id, me) v
                            where v.peer is not distinct from p_with), 0)
  from private.joined(p_business) b, private.me() me
  on conflict (business_id, user_id, peer) do update set up_to = greatest(r.up_to, excluded.up_to)
$$;

create function public.set_team_chat_muted(p_business uuid, p_muted boolean) returns void language plpgsql as $$
begin
  perform private.joined(p_business);
  update public.business_members set team_chat_muted = p_muted
  where business_id = p_business and user_id = private.me();
end $$;

-- ───────────────────────────── devices and suggestions ─────────────────────────────

-- Ties this device's push token to the caller (a device keeps one token).
create function public.claim_device_token(p_token text, p_platform text default 'android',
                                          p_language text default 'he', p_device uuid default null)
returns void language plpgsql as $$
begin
  if p_device is not null then
    delete from public.device_tokens where device = p_device and token <> p_token;
  end if;
  insert into public.device_tokens (token, user_id, platform, language, device)
  values (p_token, private.me(), coalesce(p_platform, 'android'), coalesce(p_language, 'he'), p_device)
  on conflict (token) do update
    set user_id = excluded.user_id, platform = excluded.platform, language = excluded.language,
        device = excluded.device, updated_at = now();
end $$;

-- How many suggestions the caller may still send this week (five in any seven days): the signed-in
-- user's, or with nobody signed in those of the install p_device.
create function public.suggestions_left(p_device uuid default null) returns int language plpgsql as $$
declare v_me uuid := auth.uid();
begin
  if v_me is null and p_device is null then raise exception 'not_signed_in' using errcode = '28000'; end if;
  return (select greatest(0, 5 - count(*))::int from public.suggestions
          where created_at > now() - interval '7 days'
            and case when v_me is null then user_id is null and device = p_device else user_id = v_me end);
end $$;

-- Stores a suggestion (p_context: the part of the app, p_version: the app's version, p_device: the
-- install, used with nobody signed in); returns how many are left this week.
create function public.send_suggestion(p_text text, p_context text default null, p_version text default null,
                                       p_device uuid default null)
returns int language plpgsql as $$
declare v_text text := btrim(coalesce(p_text, '')); v_me uuid := auth.uid();
begin
  if char_length(v_text) < 5 then raise exception 'too_short'; end if;
  if char_length(v_text) > 1000 then raise exception 'too_long'; end if;
  if public.suggestions_left(p_device) = 0 then raise exception 'too_many_suggestions'; end if;
  if private.objectionable(v_text) then raise exception 'objectionable_content'; end if;
  insert into public.suggestions (user_id, device, body, context, app_version)
  values (v_me, case when v_me is null then p_device end, v_text, p_context, p_version);
  return public.suggestions_left(p_device);
end $$;
